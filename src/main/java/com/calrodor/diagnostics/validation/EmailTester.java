/*
 * Reads the SMTP host and port from the properties element of the solution's email_config.xml,
 * shows both as uncoded items, then connects to that server and judges the first line it sends.
 * toXml asks getCanRunDiagnostic first, so with no config file the test is marked
 * MISSING_PREREQUISITE and performTest does not run. A file that does not parse ends the test with
 * a DiagnosticException.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Reads the SMTP host and port from system/smtp-email/email_config.xml and checks that the server
 * there answers with a 220 greeting.
 */
public class EmailTester extends BaseDiagnosticTester
{
	/**
	 * Limit in milliseconds for both the connect and the wait for the greeting line.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	public EmailTester()
	{
	}

	public TestValidationCode getCanRunDiagnostic()
	{
		if (!getConfigFile().exists())
		{
			return TestValidationCode.MISSING_PREREQUISITE;
		}
		return TestValidationCode.OK_TO_RUN_TEST;
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException
	{
		File file = getConfigFile();
		Document document;
		try
		{
			document = new SAXReader().read(file);
		}
		catch (DocumentException e)
		{
			throw new DiagnosticException(Messages.getString("EmailTester.ConfigNotRead", file.getPath()), e); //$NON-NLS-1$
		}
		Element properties = document.getRootElement().element("properties"); //$NON-NLS-1$
		// Without a properties element, or without these children, host and port stay null. A null
		// port makes Integer.parseInt throw, and the catch below turns that into a FAIL.
		String host = (properties == null) ? null : properties.elementTextTrim("mail.smtp.host"); //$NON-NLS-1$
		String port = (properties == null) ? null : properties.elementTextTrim("mail.smtp.port"); //$NON-NLS-1$

		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		results.add(new DisplayItem(Messages.getString("EmailTester.Host"), host)); //$NON-NLS-1$
		results.add(new DisplayItem(Messages.getString("EmailTester.Port"), port)); //$NON-NLS-1$
		String name = Messages.getString("EmailTester.Connection"); //$NON-NLS-1$
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			// The first line is the server's greeting. SMTP servers open with reply code 220 when
			// ready, for example 220 mail ESMTP ready, which gives PASS. A stream closed before
			// any line gives null and a FAIL with the no-greeting text.
			String greeting = reader.readLine();
			if (greeting == null)
			{
				results.add(new TestResult(ResultCode.FAIL, name, Messages.getString("EmailTester.NoGreeting"))); //$NON-NLS-1$
			}
			else if (greeting.startsWith("220")) //$NON-NLS-1$
			{
				results.add(new TestResult(ResultCode.PASS, name, greeting));
			}
			else
			{
				results.add(new TestResult(ResultCode.FAIL, name, greeting));
			}
		}
		catch (Exception e)
		{
			results.add(new TestResult(ResultCode.FAIL, name, errorText(e)));
		}
		return results;
	}

	private File getConfigFile()
	{
		return new File(PentahoSystem.getApplicationContext().getSolutionPath("system/smtp-email/email_config.xml")); //$NON-NLS-1$
	}
}
