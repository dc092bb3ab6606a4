/*
 * Shows the dialect and connection URL from the Hibernate settings as uncoded items. Then it opens
 * a JDBC connection with the driver class, URL, user name and password from the same settings,
 * giving a third item: PASS with the URL, or FAIL with the error text.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.messages.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.pentaho.platform.repository.hibernate.HibernateUtil;

/**
 * Shows the Hibernate dialect and URL, and opens a connection with the Hibernate settings.
 */
public class HibernateConfigTester extends BaseDiagnosticTester
{
	public HibernateConfigTester()
	{
	}

	public List<IDiagnosticDisplay> performTest()
	{
		Properties cfg = HibernateUtil.getConfiguration();
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		results.add(new DisplayItem(Messages.getString("HibernateConfigTester.Dialect"), cfg.getProperty("dialect"))); //$NON-NLS-1$ //$NON-NLS-2$
		results.add(new DisplayItem(Messages.getString("HibernateConfigTester.Url"), cfg.getProperty("connection.url"))); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing setting is passed on as null, and whatever error that causes in the connection
		// check becomes the FAIL item.
		results.add(testConnection(Messages.getString("HibernateConfigTester.Connection"), cfg.getProperty("connection.driver_class"), //$NON-NLS-1$ //$NON-NLS-2$
				cfg.getProperty("connection.url"), cfg.getProperty("connection.username"), cfg.getProperty("connection.password"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return results;
	}
}
