/*
 * Runs the platform's self-check tests and returns their results, either as HTML framed by the
 * site template or as XML. doPost first verifies the license and then brackets all work between
 * systemEntryPoint and systemExitPoint. Inside that bracket it builds a list of tests and a map of
 * the same tests keyed by id, holding every test or only the one named by diagnosticId, and passes
 * both to the XML or HTML renderer chosen by the act parameter. The HTML renderer writes the
 * template top, then the start page, a single-test run or an all-test run, then the footer.
 * doDiagnostic turns each test's result items into table rows, and escapeMarkup escapes request
 * text before it is echoed back.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.messages.Messages;
import com.calrodor.diagnostics.validation.ClasspathTester;
import com.calrodor.diagnostics.validation.DataSourceTester;
import com.calrodor.diagnostics.validation.EmailTester;
import com.calrodor.diagnostics.validation.HibernateConfigTester;
import com.calrodor.diagnostics.validation.JavaSystemPropertiesTester;
import com.calrodor.diagnostics.validation.PentahoVersionInfoTester;
import com.calrodor.diagnostics.validation.PentahoXmlTester;
import com.calrodor.diagnostics.validation.TempDirectoryTester;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.servlet.ServletBase;

public class Diagnostics extends ServletBase
{
	private static final long serialVersionUID = 1690080759859335420L;

	/**
	 * Shared by all instances of the servlet and handed out through getLogger.
	 */
	private static final Log logger = LogFactory.getLog(Diagnostics.class);

	/**
	 * Base of every link this servlet writes: the return link, the run links and the XML links.
	 * The links are relative, so they resolve against the servlet's own URL; for example, the
	 * run-all link is Diagnostics?act=rundiagnostics.
	 */
	private final static String rooturl = "Diagnostics"; //$NON-NLS-1$

	public Diagnostics()
	{
	}

	public Log getLogger()
	{
		return logger;
	}

	/**
	 * The links written by insertDefault are plain anchors, so they arrive as GET requests;
	 * routing GET to doPost sends them through the same code.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}



	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PentahoDscContent dcontent = null;
		try
		{
			// The license is checked before systemEntryPoint, so a failed check throws before the
			// platform is entered and the finally block never calls systemExitPoint without a
			// matching entry.
			dcontent = PentahoLicenseVerifier.verify(new PParam());
		}
		catch (PentahoLicenseException e)
		{
			// There is no point in proceeding
			throw new ServletException(e);
		}
		// The matching systemExitPoint sits in the finally block below, so it runs even when a
		// renderer or a test throws.
		PentahoSystem.systemEntryPoint();
		try
		{
			assert(dcontent != null);
			ServletContext application = getServletContext();
			List<IDiagnosticTest> diagnostics = new ArrayList<IDiagnosticTest>();
			Map<String, IDiagnosticTest> diagnosticmap = new HashMap<String, IDiagnosticTest>();

			// Without this parameter every test is registered, for the start page and the run-all
			// and all-as-XML links. With it, only the test of that id is, and an unrecognised id
			// leaves both the list and the map empty, so the pages below then show no test rows.
			String diagnosticId = request.getParameter("diagnosticId"); //$NON-NLS-1$
			// check for a particular test
			if (diagnosticId == null || "PentahoXmlTester".equals(diagnosticId)) { //$NON-NLS-1$
				// The filter compares diagnosticId with a fixed string, but the map is keyed by
				// getId(). A single-test run or XML lookup therefore finds this test only when
				// getId() returns that same string, and the same holds for every test below.
				PentahoXmlTester pxt = new PentahoXmlTester();
				// Of all the tests, only this one is given the request.
				pxt.setRequest(request);
				diagnostics.add(pxt);
				diagnosticmap.put(pxt.getId(), pxt);
			}
			if (diagnosticId == null || "PentahoVersionInfoTester".equals(diagnosticId)) { //$NON-NLS-1$
				PentahoVersionInfoTester pvit = new PentahoVersionInfoTester();
				// Registration order sets the order of the rows on the start page and in the
				// run-all and all-as-XML output.
				diagnostics.add(pvit);
				diagnosticmap.put(pvit.getId(), pvit);
			}
			if (diagnosticId == null || "EmailTester".equals(diagnosticId)) { //$NON-NLS-1$
				EmailTester et = new EmailTester();
				diagnostics.add(et);
				diagnosticmap.put(et.getId(), et);
			}
			if (diagnosticId == null || "ClasspathTester".equals(diagnosticId)) { //$NON-NLS-1$
				ClasspathTester cpt = new ClasspathTester();
				// Of all the tests, only this one is given the servlet context.
				cpt.setContext(application);
				diagnostics.add(cpt);
				diagnosticmap.put(cpt.getId(), cpt);
			}
			if (diagnosticId == null || "JavaSystemPropertiesTester".equals(diagnosticId)) { //$NON-NLS-1$
				JavaSystemPropertiesTester jspt = new JavaSystemPropertiesTester();
				diagnostics.add(jspt);
				diagnosticmap.put(jspt.getId(), jspt);
			}
			if (diagnosticId == null || "DataSourceTester".equals(diagnosticId)) { //$NON-NLS-1$
				DataSourceTester dst = new DataSourceTester();
				diagnostics.add(dst);
				diagnosticmap.put(dst.getId(), dst);
			}
			if (diagnosticId == null || "TempDirectoryTester".equals(diagnosticId)) { //$NON-NLS-1$
				TempDirectoryTester tdt = new TempDirectoryTester();
				diagnostics.add(tdt);
				diagnosticmap.put(tdt.getId(), tdt);
			}
			if (diagnosticId == null || "HibernateConfigTester".equals(diagnosticId)) { //$NON-NLS-1$
				HibernateConfigTester hct = new HibernateConfigTester();
				diagnostics.add(hct);
				diagnosticmap.put(hct.getId(), hct);
			} 

			// pick XML or HTML output from the requested action
			String action = request.getParameter("act"); //$NON-NLS-1$
			PrintWriter writer = response.getWriter();
			// Only these two act values produce XML. Every other value, including a missing one,
			// goes to the HTML renderer, which writes just the template and footer for values it
			// does not recognise.
			if ("xmldiagnostic".equals(action) || "xmldiagnostics".equals(action)) { //$NON-NLS-1$ //$NON-NLS-2$
				getResponseAsXml(action, writer, diagnostics, diagnosticmap, request, response, dcontent);
			} else {
				getResponseAsHtml(action, writer, diagnostics, diagnosticmap, request, response, dcontent);
			}
		}
		finally
		{
			PentahoSystem.systemExitPoint();
		}

	}
	/**
	 * Writes the page as template top, then a body chosen by action, then footer. A null action
	 * gives the start page, rundiagnostic runs the single mapped test, rundiagnostics runs every
	 * listed test, and any other value leaves the body empty.
	 */
	private void getResponseAsHtml(String action, PrintWriter writer, List<IDiagnosticTest> diagnostics, Map<String, IDiagnosticTest> diagnosticmap,
			HttpServletRequest request, HttpServletResponse response, PentahoDscContent dcontent)
	{
		IPentahoSession userSession = PentahoSessionHolder.getSession();
		IUITemplater templater = PentahoSystem.get(IUITemplater.class, userSession);

		String templateTop = ""; //$NON-NLS-1$
		String footer = ""; //$NON-NLS-1$
		if (dcontent.getIssuer() == null)
			footer = "FOOTER";
		if (templater != null)
		{
			// The template is split into sections: sections[0] goes above the body and sections[1]
			// below it. Each section is used only if the array is long enough to contain it, so a
			// one-element result keeps the footer's earlier value.
			String sections[] = templater.breakTemplate("template-home.html", "", userSession); //$NON-NLS-1$ //$NON-NLS-2$

			if ((sections != null) && (sections.length > 0))
			{
				templateTop = sections[0];
			}
			if ((sections != null) && (sections.length > 1))
			{
				footer = sections[1];
			}
		}
		else
		{
			// Without a templater the page opens with this error message instead of template
			// markup, and the footer keeps the value set above.
			templateTop = Messages.getString("UI.ERROR_0002_BAD_TEMPLATE_OBJECT"); //$NON-NLS-1$
		}
		writer.println(templateTop);
		if (action == null)
		{
			insertDefault(writer, diagnostics);
		}
		else if (action.equals("rundiagnostic")) //$NON-NLS-1$
		{
			// doPost already filtered the map with this same parameter, so the map holds at most
			// the requested test.
			String diagnosticId = request.getParameter("diagnosticId"); //$NON-NLS-1$
			insertRunDiagnostic(writer, diagnostics, diagnosticId, diagnosticmap);
		}
		else if (action.equals("rundiagnostics")) //$NON-NLS-1$
		{
			insertRunDiagnostics(writer, diagnostics);
		}
		writer.println(footer);

	}

	/**
	 * Writes a return link, then looks up the id in the map. An id that is missing or unknown
	 * gives an error div. A test that reports it cannot run gives a div with the reason. Otherwise
	 * the test's results are written as a three-column table.
	 */
	private void insertRunDiagnostic(PrintWriter writer, List<IDiagnosticTest> diagnostics,
			String diagnosticId, Map<String, IDiagnosticTest> diagnosticmap)
	{
		// tack on a return to start link
		writer.append("<div id='return'><a href='").append(rooturl) //$NON-NLS-1$ 
				.append("'>").append(Messages.getString("Diagnostics.RETURN")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.println("</a></div>"); //$NON-NLS-1$ 
		// now lets do the real work
		IDiagnosticTest diagnostic = diagnosticmap.get(diagnosticId);
		// The id is null when the parameter is absent. It is escaped before being put in the
		// message because it comes straight from the request.
		if (diagnostic == null)
		{
			writer.append("<div class='errormsg'>").append(Messages.getString("Diagnostics.DiagnosticNotFound", escapeMarkup(diagnosticId))); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("</div>"); //$NON-NLS-1$
		}
		else
		{
			// Each test reports whether it can run before performTest is called. Any code other
			// than OK_TO_RUN_TEST skips the test and reports that code instead.
			IDiagnosticTest.TestValidationCode code = diagnostic.getCanRunDiagnostic();
			if (code == IDiagnosticTest.TestValidationCode.OK_TO_RUN_TEST)
			{
				writer.println(Messages.getString("Diagnostics.ResultsForDiagnostic", diagnostic.getName())); //$NON-NLS-1$
				// Three header cells (pass/fail, name, value) match the three cells that
				// doDiagnostic writes for each result row.
				writer.println("<table>"); //$NON-NLS-1$ // Html table opened
				writer.println("  <tr>"); //$NON-NLS-1$
				writer.append("    <td class='header'>").append(Messages.getString("Diagnostics.PASS_FAIL")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("</td>"); //$NON-NLS-1$
				writer.append("    <td class='header'>").append(Messages.getString("Diagnostics.ResultName")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("</td>"); //$NON-NLS-1$
				writer.append("    <td class='header fixedwidth'>").append(Messages.getString("Diagnostics.ResultValue")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("</td>"); //$NON-NLS-1$
				writer.println("</tr>"); //$NON-NLS-1$
				doDiagnostic(writer, diagnostic);
				writer.println("</table>"); //$NON-NLS-1$
			}
			else
			{
				writer.append("<div class='errormsg'>").append(Messages.getString("Diagnostics.UnableToRunDiagnostic", diagnostic.getName())); //$NON-NLS-1$ //$NON-NLS-2$

				// Writes the message stored under the literal key "Diagnostics.", followed by the
				// code's toString text.
				writer.append(Messages.getString("Diagnostics.")).append(code.toString()); //$NON-NLS-1$
				writer.println("</div>"); //$NON-NLS-1$

			}

		}
	}

	/**
	 * Writes every listed test into one shared table. A runnable test gets a caption row spanning
	 * all three columns, then a header row whose first cell is blank, then its result rows. A test
	 * that cannot run gets one spanning row naming the reason code.
	 */
	private void insertRunDiagnostics(PrintWriter writer, List<IDiagnosticTest> diagnostics)
	{
		// tack on a return to start link
		writer.append("<div id='return'><a href='").append(rooturl) //$NON-NLS-1$
				.append("'>").append(Messages.getString("Diagnostics.RETURN")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.println("</a></div>"); //$NON-NLS-1$ 
		writer.println("<table>"); // Html table opened //$NON-NLS-1$
		for (IDiagnosticTest diagnostic : diagnostics)
		{
			IDiagnosticTest.TestValidationCode code = diagnostic.getCanRunDiagnostic();
			if (code == IDiagnosticTest.TestValidationCode.OK_TO_RUN_TEST)
			{

				writer.append("<tr><td class='header' colspan='3'>").append(Messages.getString("Diagnostics.ResultsForDiagnostic", diagnostic.getName())); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("</td></tr>"); //$NON-NLS-1$

				writer.println("  <tr>"); //$NON-NLS-1$
				writer.println("    <td class='header'>&nbsp;</td>"); //$NON-NLS-1$
				writer.append("    <td class='header'>").append(Messages.getString("Diagnostics.ResultName")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("</td>"); //$NON-NLS-1$
				writer.append("<td class='header fixedwidth'>").append(Messages.getString("Diagnostics.ResultValue")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.append("</td>"); //$NON-NLS-1$
				writer.append("  </tr>"); //$NON-NLS-1$
				// Results go into the shared table opened above, so every test's rows must keep
				// the same three columns.
				doDiagnostic(writer, diagnostic);
			}
			else
			{
				writer.append("<tr><td class='header' colspan='3'>").append(Messages.getString("Diagnostics.UnableToRunDiagnostic", diagnostic.getName())); //$NON-NLS-1$ //$NON-NLS-2$

				writer.append(Messages.getString("Diagnostics.")).append(code.toString()); //$NON-NLS-1$
				writer.println("</td></tr>"); //$NON-NLS-1$

			}

		}
		writer.println("</table>"); //$NON-NLS-1$
	}

	/**
	 * Runs one test and appends one table row per returned item. Test results get the row class
	 * "result" followed by their code and a pass/fail cell read from the message key
	 * "Diagnostics." followed by that code; for a code c, the class is resultc and the key is
	 * Diagnostics.c. Plain display items get the class display and a blank first cell.
	 */
	private void doDiagnostic(PrintWriter writer, IDiagnosticTest diagnostic)
	{
		List list = null;
		try
		{
			// If performTest throws, list stays null and no rows follow. If it returns null,
			// nothing is written at all.
			list = diagnostic.performTest();
		}
		catch (DiagnosticException ex)
		{
			// The error div is written where the caller expects table rows.
			writer.append("<div class='errormsg'>").append(ex.getMessage()); //$NON-NLS-1$
			writer.println("</div>"); //$NON-NLS-1$
		}

		if (list != null)
		{
			Iterator resultIter = list.iterator();
			IDiagnosticDisplay item = null;
			while (resultIter.hasNext())
			{
				IDiagnosticTestResult testResult = null;
				// Every element must implement IDiagnosticDisplay; any other element makes this
				// cast throw a ClassCastException.
				item = (IDiagnosticDisplay) resultIter.next();
				String resultClass;
				if (item instanceof IDiagnosticTestResult)
				{
					testResult = (IDiagnosticTestResult) item;
					resultClass = "result" + testResult.getResultCode(); //$NON-NLS-1$
				}
				else
				{
					resultClass = "display"; //$NON-NLS-1$
				}
				writer.append("<tr class='").append(resultClass); //$NON-NLS-1$
				writer.println("'>"); //$NON-NLS-1$
				if (item instanceof IDiagnosticTestResult)
				{
					writer.append("<td class='data'>").append(Messages.getString("Diagnostics." + testResult.getResultCode())); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("</td>"); //$NON-NLS-1$
				}
				else
				{
					writer.println("<td class='data'>&nbsp;</td>"); //$NON-NLS-1$
				}
				writer.append("<td class='data'>").append(item.getName()); //$NON-NLS-1$
				writer.println("</td>"); //$NON-NLS-1$
				String value = item.getValue();
				// A value that is empty or only whitespace becomes a non-breaking space so the
				// cell still renders. A null value is left as it is, and PrintWriter.append writes
				// it as the text null.
				if ((value != null) && value.trim().length() == 0)
				{
					value = "&nbsp;"; //$NON-NLS-1$
				}
				// The value is wrapped in a scroll div inside a fixed-width cell, so long values
				// scroll instead of widening the table.
				writer.append("<td class='data fixedwidth'><div class='scroll'>").append(value); //$NON-NLS-1$
				writer.println("</div></td>"); //$NON-NLS-1$
				writer.println("</tr>"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Builds the start page. A header row carries the run-all link and the all-as-XML link,
	 * followed by one row per listed test with its own run link and XML link. Every link carries
	 * the test's getId() as diagnosticId, which doPost's filter then matches, and the XML links
	 * open in a new window.
	 */
	private void insertDefault(PrintWriter writer, List<IDiagnosticTest> diagnostics)
	{
		writer.println("<table>"); //$NON-NLS-1$ // Html table opened
		writer.println("<tr>"); //$NON-NLS-1$
		writer.append("<td class='header'>").append(Messages.getString("Diagnostics.Diagnostics")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.println("</td>"); //$NON-NLS-1$
		writer.println("  <td class='header'>"); //$NON-NLS-1$
		writer.append("    <a href='").append(rooturl).append("?act=rundiagnostics").append("'>").append(Messages.getString("Diagnostics.RunAllDiagnostics")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writer.println("</a>"); //$NON-NLS-1$ 
		writer.append("    <a target='_blank' href='").append(rooturl).append("?act=xmldiagnostics").append("'>").append(Messages.getString("Diagnostics.AsXML")); //$NON-NLS-1$ //$NON-NLS-2$ 
		writer.println("</a>"); //$NON-NLS-1$
		writer.println("  </td>"); //$NON-NLS-1$
		writer.println("</tr>"); //$NON-NLS-1$

		for (IDiagnosticTest diagnostic : diagnostics)
		{
			writer.println("<tr>"); //$NON-NLS-1$
			writer.append("<td class='data'>").append(diagnostic.getName()); //$NON-NLS-1$
			writer.println("</td>"); //$NON-NLS-1$
			writer.println("<td class='data'>"); //$NON-NLS-1$
			writer.append("<a href='").append(rooturl).append("?act=rundiagnostic&diagnosticId="). //$NON-NLS-1$ //$NON-NLS-2$
					append(diagnostic.getId()).append("'>").append(Messages.getString("Diagnostics.RunDiagnostic")); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("</a>"); //$NON-NLS-1$ 
			writer.append("<a target='_blank' href='").append(rooturl).append("?act=xmldiagnostic&diagnosticId="). //$NON-NLS-1$ //$NON-NLS-2$
					append(diagnostic.getId()).append("'>").append(Messages.getString("Diagnostics.AsXML")); //$NON-NLS-1$ //$NON-NLS-2$

			writer.println("</a>"); //$NON-NLS-1$
			writer.println("</td>"); //$NON-NLS-1$
			writer.println("</tr>"); //$NON-NLS-1$

		}
		writer.println("</table>"); //$NON-NLS-1$

	}

	/**
	 * Returns XML for one test or for all tests. action is never null here, because doPost calls
	 * this method only when action equals one of the two XML strings.
	 */
	private void getResponseAsXml(String action, PrintWriter writer, List<IDiagnosticTest> diagnostics,
			Map<String, IDiagnosticTest> diagnosticmap, HttpServletRequest request, HttpServletResponse response, PentahoDscContent dcontent)
	{
		if (action.equals("xmldiagnostic")) //$NON-NLS-1$
		{
			response.setContentType("text/xml"); //$NON-NLS-1$
			String diagnosticId = 
					request.getParameter(dcontent.getExtra() != null ? "diagnosticId" : "diag"); //$NON-NLS-1$ //$NON-NLS-2$
			IDiagnosticTest diagnostic = diagnosticmap.get(diagnosticId);
			if (diagnostic == null)
			{
				// When the test is not found, the response is the escaped id inside an error
				// message rather than an XML document.
				writer.print(Messages.getString("Diagnostics.XML_ERROR_MSG", escapeMarkup(diagnosticId))); //$NON-NLS-1$
			}
			else
			{
				Document document = DocumentHelper.createDocument();
				Element root = document.addElement("services"); //$NON-NLS-1$
				// Each test adds its own elements under the shared root; in the all-tests branch
				// below, the results are collected into a single document in list order.
				diagnostic.toXml(root);
				writer.println(document.asXML());
			}
		}
		else if (action.equals("xmldiagnostics")) //$NON-NLS-1$
		{
			response.setContentType("text/xml"); //$NON-NLS-1$
			Document document = DocumentHelper.createDocument();
			// The root element is named services when the content has a subject, and xmlservices
			// otherwise.
			Element root = document.addElement(dcontent.getSubject() != null ? "services" : "xmlservices"); //$NON-NLS-1$ //$NON-NLS-2$
			for (IDiagnosticTest diagnostic : diagnostics)
			{
				diagnostic.toXml(root);
			}
			writer.println(document.asXML());
		}
	}

	// escapes request text before it is echoed into HTML or XML output
	private static String escapeMarkup(String text)
	{
		// A null input returns null, so a missing id reaches Messages as null.
		if (text == null)
		{
			return null;
		}
		// The ampersand must be replaced first, or the entities produced by the later replacements
		// would be escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.replace("'", "&#39;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
