/*
 * Returns two uncoded items: the platform version that the library's VersionHelper reports for the
 * PentahoSystem class, and the version from SubscriptionVersionHelper. Having no result codes,
 * these show in toXml as result elements without a code attribute, and no DiagnosticException is
 * thrown here.
 */
package com.calrodor.diagnostics.validation;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.messages.Messages;
import com.calrodor.util.SubscriptionVersionHelper;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.VersionHelper;

/**
 * Shows the version of the platform and of this package.
 */
public class PentahoVersionInfoTester extends BaseDiagnosticTester
{
	public PentahoVersionInfoTester()
	{
	}

	public List<IDiagnosticDisplay> performTest()
	{
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		results.add(new DisplayItem(Messages.getString("PentahoVersionInfoTester.PlatformVersion"), //$NON-NLS-1$
				new VersionHelper().getVersionInformation(PentahoSystem.class)));
		results.add(new DisplayItem(Messages.getString("PentahoVersionInfoTester.SubscriptionVersion"), //$NON-NLS-1$
				new SubscriptionVersionHelper().getVersionInformation()));
		return results;
	}
}
