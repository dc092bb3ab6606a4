/*
 * Builds an XML result document for a page that refreshes the solution repository from version
 * control, rendered to HTML through an XSL stylesheet. getXmlContent verifies the license content
 * and chooses the element layout. It then calls loadSolutionFromVersionControl, which looks up an
 * IVersionControl from the object factory, runs its update, and reloads the solution repository
 * only when the update returned no messages. Every message that comes back becomes a message child
 * of the result element, which also gets a result-type attribute of success or failed.
 */
package com.calrodor.ui.component;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;
import com.calrodor.repository.IVersionControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPentahoUrlFactory;
import org.pentaho.platform.api.repository.ISolutionRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.uifoundation.component.xml.XmlComponent;

public class LoadDBRepositoryFromVersionControlComponent extends XmlComponent {
	/**
	 * Added to the end of every non-empty update message list, and used alone when the lookup
	 * finds nothing or throws.
	 */
	public static final String VERSION_CONTROL_ERROR = ProMessages.getInstance().getString("LoadDBRepositoryFromVersionControlComponent.ERROR_0002_VC_ERROR");//$NON-NLS-1$
	private static final String ROOT_NODE = "root"; //$NON-NLS-1$
	private static final String RESULT_NODE = "result"; //$NON-NLS-1$
	private static final String MESSAGE_NODE = "message"; //$NON-NLS-1$
	private static final String TYPE_ATTRIBUTE = "result-type"; //$NON-NLS-1$
	private static final String SUCCESS = "success"; //$NON-NLS-1$
	private static final String FAILURE = "failed"; //$NON-NLS-1$
	IPentahoSession session = null;
	private static final Log logger = LogFactory.getLog(LoadDBRepositoryFromVersionControlComponent.class);

	private static final long serialVersionUID = 1L;

	public LoadDBRepositoryFromVersionControlComponent(IPentahoUrlFactory urlFactory, List messages, IPentahoSession session) {
		super(urlFactory, messages, null);
		this.session = session;
		// The stylesheet receives baseUrl from the URL factory's display URL builder, so links it
		// renders resolve against that address.
		setXsl("text/html", "LoadDBRepositoryFromVersionControl.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
		setXslProperty("baseUrl", urlFactory
				.getDisplayUrlBuilder().getUrl()); //$NON-NLS-1$
	}
	/**
	 * @see org.pentaho.platform.uifoundation.component.xml.XmlComponent#getXmlContent()
	 */
	public Document getXmlContent() {
		PentahoDscContent content = PentahoLicenseVerifier.verify(new PParam());
		Document document = DocumentHelper.createDocument();
		Element root = null;
		Element result = null;
		// When the license content has an extra value the output is root/result; otherwise the top
		// element is itself named result, giving result/result.
		if (content.getExtra() != null) {
			root = document.addElement(ROOT_NODE);
			result = root.addElement(RESULT_NODE);
		} else {
			root = document.addElement(RESULT_NODE);
			result = root.addElement(RESULT_NODE);
		}

		String solutionRoot = PentahoSystem.getApplicationContext().getSolutionPath("");
		try {
			List results = loadSolutionFromVersionControl(session);
			// Failed if any message came back, or if the license content reports a consumer amount
			// of zero even with an empty list; e.g. an empty list with consumer amount 3 yields
			// success.
			if ((results.size() > 0) || (content.getConsumerAmount() == 0)) {
				result.addAttribute(TYPE_ATTRIBUTE, FAILURE);
			} else {
				result.addAttribute(TYPE_ATTRIBUTE, SUCCESS);
			}
			Iterator iter = results.iterator();
			while (iter.hasNext()) {
				result.addElement(MESSAGE_NODE).setText(iter.next().toString());
			}
		} catch (Exception e) {
			result.addAttribute(TYPE_ATTRIBUTE, FAILURE);
			result.addText(ProMessages.getInstance().getString("LoadDBRepositoryUIComponent.ERROR_0001_LOAD_ERROR") + solutionRoot); //$NON-NLS-1$
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Attempts to update the solution repository from version control.
	 * 
	 * @return Returns a list of messages
	 */
	protected List loadSolutionFromVersionControl(IPentahoSession pSession) {
		IVersionControl versionControl = null;
		// Starts empty; after the update it is replaced by the list that
		// doUpdateSolutionRepository returns, so an empty return means success.
		List errors = new ArrayList();
		try {
			// lookup the version control class
			versionControl = PentahoSystem.getObjectFactory().get(IVersionControl.class, pSession);
			if (versionControl == null) {
				errors.add(VERSION_CONTROL_ERROR);
			} else {
				errors = versionControl.doUpdateSolutionRepository();
				// Update messages are kept and the generic error appended; the repository is
				// reloaded only when the update returned none.
				if (errors.size() > 0) {
					errors.add(VERSION_CONTROL_ERROR);
				} else {
                    ISolutionRepository repository = PentahoSystem.get(ISolutionRepository.class, session);
                    repository.reloadSolutionRepository(pSession, getLoggingLevel());
				}							                            
			}
		} catch (Exception e) {
			// Any exception from lookup, update or reload is reduced to the error text added to
			// the current list; the exception itself is not logged.
			errors.add(VERSION_CONTROL_ERROR);
		}
		return errors;
	}
	/**
	 * @see org.pentaho.platform.uifoundation.component.BaseComponent#getLogger()
	 */
	@Override
	public Log getLogger() {
		return LoadDBRepositoryFromVersionControlComponent.logger;
	}

	/**
	 * @see org.pentaho.platform.uifoundation.component.BaseComponent#validate()
	 */
	public boolean validate() {
		return true;
	}
}
