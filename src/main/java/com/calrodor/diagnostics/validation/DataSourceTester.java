/*
 * Loads the solution's simple-jndi jdbc.properties file, gathers the data source names from its
 * keys, and runs testConnection once per name, so each data source yields one PASS or FAIL. If the
 * file cannot be read, the whole test ends with a DiagnosticException, which toXml shows as an
 * error attribute.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.messages.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Opens a connection to every data source of system/simple-jndi/jdbc.properties.
 */
public class DataSourceTester extends BaseDiagnosticTester
{
	public DataSourceTester()
	{
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException
	{
		String path = PentahoSystem.getApplicationContext().getSolutionPath("system/simple-jndi/jdbc.properties"); //$NON-NLS-1$
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new DiagnosticException(Messages.getString("DataSourceTester.CannotReadFile", path), e); //$NON-NLS-1$
		}

		// keys have the form NAME/driver, NAME/url, NAME/user and NAME/password
		TreeSet<String> names = new TreeSet<String>();
		for (String key : properties.stringPropertyNames())
		{
			// Cuts at the last slash, so a key such as a/b/url gives the name a/b. Keys without a
			// slash, or with one only at the start, give no name, and the TreeSet keeps each name
			// once, in sorted order.
			int slash = key.lastIndexOf('/');
			if (slash > 0)
			{
				names.add(key.substring(0, slash));
			}
		}

		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		for (String name : names)
		{
			results.add(testConnection(name, properties.getProperty(name + "/driver"), properties.getProperty(name + "/url"), //$NON-NLS-1$ //$NON-NLS-2$
					properties.getProperty(name + "/user"), properties.getProperty(name + "/password"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return results;
	}
}
