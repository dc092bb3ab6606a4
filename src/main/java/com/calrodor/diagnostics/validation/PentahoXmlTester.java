/*
 * Gives two results: whether the solution's system/pentaho.xml exists and parses, and whether the
 * configured base URL equals the URL rebuilt from the current request. setRequest must be called
 * before performTest, because the second check reads the request. A missing or bad file becomes a
 * FAIL item, not an exception, so the URL check still runs.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.messages.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Checks that system/pentaho.xml exists and parses, and that the configured base URL matches the
 * URL of the request.
 */
public class PentahoXmlTester extends BaseDiagnosticTester
{
	private HttpServletRequest request;

	public PentahoXmlTester()
	{
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public List<IDiagnosticDisplay> performTest()
	{
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		String name = Messages.getString("PentahoXmlTester.PentahoXml"); //$NON-NLS-1$
		File file = new File(PentahoSystem.getApplicationContext().getSolutionPath("system/pentaho.xml")); //$NON-NLS-1$
		if (!file.exists())
		{
			results.add(new TestResult(ResultCode.FAIL, name, Messages.getString("PentahoXmlTester.FileNotFound", file.getPath()))); //$NON-NLS-1$
		}
		else
		{
			try
			{
				// Only parsing is checked. The document is not kept, and a parse error's message
				// becomes the FAIL value.
				new SAXReader().read(file);
				results.add(new TestResult(ResultCode.PASS, name, file.getPath()));
			}
			catch (DocumentException e)
			{
				results.add(new TestResult(ResultCode.FAIL, name, errorText(e)));
			}
		}

		String baseUrl = PentahoSystem.getApplicationContext().getBaseUrl();
		String requestUrl = request.getScheme() + "://" + request.getServerName() + ":" //$NON-NLS-1$ //$NON-NLS-2$
				+ request.getServerPort() + request.getContextPath() + "/"; //$NON-NLS-1$
		String urlName = Messages.getString("PentahoXmlTester.BaseUrl"); //$NON-NLS-1$
		if (requestUrl.equals(baseUrl))
		{
			results.add(new TestResult(ResultCode.PASS, urlName, baseUrl));
		}
		else
		{
			results.add(new TestResult(ResultCode.WARNING, urlName, Messages.getString("PentahoXmlTester.ConfiguredUrl", baseUrl) //$NON-NLS-1$
					+ " " + Messages.getString("PentahoXmlTester.RequestUrl", requestUrl))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return results;
	}
}
