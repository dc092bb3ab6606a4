package com.calrodor.diagnostics.api;

/**
 * Thrown when a diagnostic test cannot produce any result.
 */
public class DiagnosticException extends Exception
{
	private static final long serialVersionUID = -3547254718129370512L;

	public DiagnosticException(String message)
	{
		super(message);
	}

	public DiagnosticException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
