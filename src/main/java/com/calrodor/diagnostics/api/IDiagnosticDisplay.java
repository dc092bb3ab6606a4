package com.calrodor.diagnostics.api;

/**
 * One name and value shown by a diagnostic test.
 */
public interface IDiagnosticDisplay
{
	String getName();

	String getValue();
}
