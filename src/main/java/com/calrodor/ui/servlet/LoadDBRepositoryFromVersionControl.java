/*
 * Returns the content produced by LoadDBRepositoryFromVersionControlComponent as the HTTP
 * response, after license verification. doPost verifies the license, enters the platform, and sets
 * the response encoding. It then builds request and session parameter providers and a URL factory
 * for the links the component produces. Next it validates the component, attaches the providers,
 * asks for text/xml content and writes it. The platform is exited in a finally block, and doGet
 * delegates to doPost.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.ui.component.LoadDBRepositoryFromVersionControlComponent;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.web.SimpleUrlFactory;
import org.pentaho.platform.web.http.request.HttpRequestParameterProvider;
import org.pentaho.platform.web.http.session.HttpSessionParameterProvider;
import org.pentaho.platform.web.servlet.ServletBase;

/**
 * <p>This servlet does not make any legitimacy checks, assumes that client has a trusted context (IE, session is already authenticated)</p>
 */
public class LoadDBRepositoryFromVersionControl extends ServletBase {
	private static final long serialVersionUID = 6239891853965093697L;

	private static final Log logger = LogFactory.getLog(LoadDBRepositoryFromVersionControl.class);

	public LoadDBRepositoryFromVersionControl() {
	}

	public Log getLogger() {
		return logger;
	}

	/**
	 * GET requests go through the same path as POST.
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		PentahoDscContent dcontent = null;
		try {
			// The license is checked before systemEntryPoint, so a failed check throws without
			// entering the platform, and the finally block only exits after an entry.
			dcontent = PentahoLicenseVerifier.verify(new PParam());
		} catch (PentahoLicenseException e) {
			// There is no point in proceeding further from here
			throw new ServletException(e);
		}
		assert(dcontent != null);
		PentahoSystem.systemEntryPoint();
		try {
			// Must come before getWriter is called further down, because the servlet API ignores
			// the character encoding once the writer has been obtained.
			response.setCharacterEncoding(LocaleHelper.getSystemEncoding());
			String baseUrl = PentahoSystem.getApplicationContext().getBaseUrl();
			IPentahoSession userSession = PentahoSessionHolder.getSession();
			HttpRequestParameterProvider requestParameters = new HttpRequestParameterProvider(request);
			HttpSessionParameterProvider sessionParameters = new HttpSessionParameterProvider(userSession);
			String thisUrl = baseUrl;
			// Either form ends in ?, so the URL factory can append the component's query
			// parameters to it.
			if (dcontent.getConsumerAmount() > 0) {
				thisUrl += "./VersionControl?"; //$NON-NLS-1$ // ./ so the url will templated
			} else {
				thisUrl += "/LoadDBRepositoryFromVersionControl?"; //$NON-NLS-1$
			}
			SimpleUrlFactory urlFactory = new SimpleUrlFactory(thisUrl);
			// Passed to the component, which may collect messages here; this method does not read
			// the list afterwards.
			ArrayList messages = new ArrayList();
			LoadDBRepositoryFromVersionControlComponent component = new LoadDBRepositoryFromVersionControlComponent(urlFactory,
					messages, userSession);
			// Validation runs before the parameter providers are attached, and getContent is
			// called only after both providers have been set.
			component.validate(userSession, null);
			component.setParameterProvider("request", requestParameters); //$NON-NLS-1$
			component.setParameterProvider("session", sessionParameters); //$NON-NLS-1$
			String content = component.getContent("text/xml"); //$NON-NLS-1$
			// Without this fallback, println would write the text null for a null content value.
			if (content == null) {
				content = "BIG ERROR -- SHOULD NOT SEE THIS!!!"; //$NON-NLS-1$
			}
			response.getWriter().println(content);
		} finally {
			PentahoSystem.systemExitPoint();
		}
	}
}
