/*
 * Builds the results in two passes. First it gives a PASS or FAIL for each class path entry, by
 * whether that path exists on disk. Then it adds one uncoded display item for each jar the servlet
 * context lists under /WEB-INF/lib/, sorted by path. setContext must be called before performTest,
 * because the second pass reads the context.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.messages.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

/**
 * Checks that every entry of java.class.path exists, then lists the jars in WEB-INF/lib.
 */
public class ClasspathTester extends BaseDiagnosticTester
{
	private ServletContext context;

	public ClasspathTester()
	{
	}

	public void setContext(ServletContext context)
	{
		this.context = context;
	}

	public List<IDiagnosticDisplay> performTest()
	{
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		String entryName = Messages.getString("ClasspathTester.ClasspathEntry"); //$NON-NLS-1$
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// Skips the empty pieces that a doubled or trailing separator, or an unset property,
			// leaves after the split.
			if (entry.length() == 0)
			{
				continue;
			}
			ResultCode code = new File(entry).exists() ? ResultCode.PASS : ResultCode.FAIL;
			results.add(new TestResult(code, entryName, entry));
		}

		Set<String> paths = context.getResourcePaths("/WEB-INF/lib/"); //$NON-NLS-1$
		// A missing lib folder gives null here, and then no library items are added.
		if (paths != null)
		{
			String jarName = Messages.getString("ClasspathTester.LibraryJar"); //$NON-NLS-1$
			for (String path : new TreeSet<String>(paths))
			{
				if (path.endsWith(".jar")) //$NON-NLS-1$
				{
					results.add(new DisplayItem(jarName, path));
				}
			}
		}
		return results;
	}
}
