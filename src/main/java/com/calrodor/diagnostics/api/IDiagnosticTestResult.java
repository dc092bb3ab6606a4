package com.calrodor.diagnostics.api;

/**
 * A displayed item that also carries the outcome of a check.
 */
public interface IDiagnosticTestResult extends IDiagnosticDisplay
{
	/**
	 * The outcome of a check.
	 */
	enum ResultCode
	{
		PASS, WARNING, FAIL
	}

	ResultCode getResultCode();
}
