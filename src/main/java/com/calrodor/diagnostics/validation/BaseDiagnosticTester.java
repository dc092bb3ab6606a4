package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.messages.Messages;

import java.sql.DriverManager;

import org.dom4j.Element;

/**
 * Code shared by the diagnostic testers: id, name, XML output, the displayed items and the JDBC
 * connection check.
 */
public abstract class BaseDiagnosticTester implements IDiagnosticTest
{
	/**
	 * The servlet looks a test up by its simple class name.
	 */
	public String getId()
	{
		return getClass().getSimpleName();
	}

	public String getName()
	{
		return Messages.getString(getId());
	}

	public TestValidationCode getCanRunDiagnostic()
	{
		return TestValidationCode.OK_TO_RUN_TEST;
	}

	/**
	 * Adds &lt;diagnostic id=".." name=".."&gt; to the parent, with one &lt;result code=".."
	 * name=".." value=".."/&gt; per item of performTest (no code for a plain display item). A test
	 * that cannot run gets a code attribute instead, and a test that throws gets an error attribute.
	 */
	public void toXml(Element parent)
	{
		Element element = parent.addElement("diagnostic"); //$NON-NLS-1$
		element.addAttribute("id", getId()); //$NON-NLS-1$
		element.addAttribute("name", getName()); //$NON-NLS-1$
		TestValidationCode code = getCanRunDiagnostic();
		if (code != TestValidationCode.OK_TO_RUN_TEST)
		{
			element.addAttribute("code", code.toString()); //$NON-NLS-1$
			return;
		}
		try
		{
			for (IDiagnosticDisplay item : performTest())
			{
				Element result = element.addElement("result"); //$NON-NLS-1$
				if (item instanceof IDiagnosticTestResult)
				{
					result.addAttribute("code", ((IDiagnosticTestResult) item).getResultCode().toString()); //$NON-NLS-1$
				}
				result.addAttribute("name", item.getName()); //$NON-NLS-1$
				result.addAttribute("value", item.getValue()); //$NON-NLS-1$
			}
		}
		catch (DiagnosticException e)
		{
			element.addAttribute("error", e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Opens and closes a JDBC connection: PASS with the URL as value, or FAIL with the error's
	 * message.
	 */
	protected static IDiagnosticTestResult testConnection(String name, String driver, String url, String user, String password)
	{
		try
		{
			Class.forName(driver);
			DriverManager.getConnection(url, user, password).close();
			return new TestResult(IDiagnosticTestResult.ResultCode.PASS, name, url);
		}
		catch (Exception e)
		{
			return new TestResult(IDiagnosticTestResult.ResultCode.FAIL, name, errorText(e));
		}
	}

	/**
	 * The message of an error, or its class name when it has no message.
	 */
	protected static String errorText(Throwable e)
	{
		return (e.getMessage() != null) ? e.getMessage() : e.toString();
	}

	/**
	 * A name and value shown without a result code.
	 */
	public static class DisplayItem implements IDiagnosticDisplay
	{
		private final String name;

		private final String value;

		public DisplayItem(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * A name and value with the outcome of a check.
	 */
	public static class TestResult extends DisplayItem implements IDiagnosticTestResult
	{
		private final ResultCode resultCode;

		public TestResult(ResultCode resultCode, String name, String value)
		{
			super(name, value);
			this.resultCode = resultCode;
		}

		public ResultCode getResultCode()
		{
			return resultCode;
		}
	}
}
