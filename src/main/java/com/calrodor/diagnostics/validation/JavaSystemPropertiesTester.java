/*
 * Lists each system property name with its value as an uncoded item. The names are copied into a
 * TreeSet first, so the items come out in ascending string order.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Shows every Java system property, sorted by name.
 */
public class JavaSystemPropertiesTester extends BaseDiagnosticTester
{
	public JavaSystemPropertiesTester()
	{
	}

	public List<IDiagnosticDisplay> performTest()
	{
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		for (String name : new TreeSet<String>(System.getProperties().stringPropertyNames()))
		{
			results.add(new DisplayItem(name, System.getProperty(name)));
		}
		return results;
	}
}
