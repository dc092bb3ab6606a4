package com.calrodor.diagnostics.api;

import java.util.List;

import org.dom4j.Element;

/**
 * A diagnostic test that the Diagnostics servlet can run and render as HTML or XML.
 */
public interface IDiagnosticTest
{
	/**
	 * Tells whether a test can run at all.
	 */
	enum TestValidationCode
	{
		OK_TO_RUN_TEST, MISSING_PREREQUISITE
	}

	String getId();

	String getName();

	TestValidationCode getCanRunDiagnostic();

	List<IDiagnosticDisplay> performTest() throws DiagnosticException;

	void toXml(Element parent);
}
