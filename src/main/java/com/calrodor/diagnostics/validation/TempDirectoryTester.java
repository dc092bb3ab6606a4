/*
 * Creates a temporary file in the folder named by java.io.tmpdir and deletes it again, giving one
 * PASS with the folder or one FAIL.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.messages.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that a file can be created and deleted in the java.io.tmpdir folder.
 */
public class TempDirectoryTester extends BaseDiagnosticTester
{
	public TempDirectoryTester()
	{
	}

	public List<IDiagnosticDisplay> performTest()
	{
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		String name = Messages.getString("TempDirectoryTester.TempDirectory"); //$NON-NLS-1$
		String folder = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		try
		{
			// The property is read on each call. A folder that does not exist or cannot be written
			// makes createTempFile throw, and the catch turns that into a FAIL with the error
			// text.
			File file = File.createTempFile("diagnostic", ".tmp", new File(folder)); //$NON-NLS-1$ //$NON-NLS-2$
			if (file.delete())
			{
				results.add(new TestResult(ResultCode.PASS, name, folder));
			}
			else
			{
				results.add(new TestResult(ResultCode.FAIL, name, Messages.getString("TempDirectoryTester.CannotDelete", file.getPath()))); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			results.add(new TestResult(ResultCode.FAIL, name, errorText(e)));
		}
		return results;
	}
}
