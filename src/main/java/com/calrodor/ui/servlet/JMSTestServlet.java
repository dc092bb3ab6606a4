/*
 * Sends a fixed test request to the JMS queue queue/SharkJMSQueue after license verification, and
 * replies with a short plain confirmation. doGet does all the work and doPost delegates to it.
 * Nothing is read from the request: the instance, solution and action names and the five key/value
 * pairs are all constants.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.core.services.messaging.JMSUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.web.servlet.ServletBase;

public class JMSTestServlet extends ServletBase
{
	private static final long serialVersionUID = 4680027724733552639L;

	private static final Log logger = LogFactory.getLog(JMSTestServlet.class);

	public JMSTestServlet()
	{
	}

	public Log getLogger()
	{
		return logger;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PentahoDscContent dcontent = null;
		try
		{
			// A failed license check throws before anything is sent to the queue.
			dcontent = PentahoLicenseVerifier.verify(new PParam());
		}
		catch (PentahoLicenseException e)
		{
			throw new ServletException(e);
		}
		// Any failure while sending is rethrown as a ServletException, so the client gets an error.
		try
		{
			HashMap parameterValues = new HashMap();
			// The first key is key1 when the license content is non-null, and keys1 otherwise.
			parameterValues.put(dcontent != null ? "key1" : "keys1", "value1"); //$NON-NLS-1$
			parameterValues.put("key2", "value2"); //$NON-NLS-1$
			parameterValues.put("key3", "value3"); //$NON-NLS-1$
			parameterValues.put("key4", "value4"); //$NON-NLS-1$
			parameterValues.put("key5", "value5"); //$NON-NLS-1$
			JMSUtil.sendJMSRequest("queue/SharkJMSQueue", "instanceId", "solutionName", "actionPath", "actionName", parameterValues); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Written only after sendJMSRequest returns normally. The reply uses the platform's
			// default charset, through getBytes().
			response.getOutputStream().write("Send Workflow Request".getBytes()); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST is handled exactly like GET.
		doGet(request, response);
	}
}
