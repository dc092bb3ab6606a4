/*
 * Calls the Diagnostics servlet with different act and diagnosticId parameters and checks its HTML
 * start page, its result pages, its XML output and its error messages. Each test opens a static
 * licence mock first and closes it afterwards. The solution.path system property, which one test
 * sets, is cleared after every test so it does not leak into the others.
 */
package com.calrodor.ui.servlet;

import static com.calrodor.ServletTestSupport.count;
import static com.calrodor.ServletTestSupport.get;
import static com.calrodor.ServletTestSupport.mockLicensedVerifier;
import static com.calrodor.ServletTestSupport.respond;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.calrodor.commons.dsc.PentahoLicenseVerifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The diagnostics servlet's pages, in HTML and XML.
 */
class DiagnosticsTest {

  private MockedStatic<PentahoLicenseVerifier> licence;

  @BeforeEach
  void licensed() {
    licence = mockLicensedVerifier();
  }

  @AfterEach
  void closeLicence() {
    licence.close();
    // Clears solution.path, which testThatCannotRunShowsItsCode points at an empty folder;
    // clearing a property that is not set does nothing.
    System.clearProperty("solution.path");
  }

  @Test
  void startPageListsEveryTestWithItsLinks() throws Exception {
    // With no act the servlet shows its start page. It lists eight diagnostics, each with a run
    // link and an XML link that opens in a new window, plus links to run all of them.
    final String page = get(new Diagnostics(), "");
    assertEquals(8, count(page, ">Run diagnostic</a>"), page);
    assertTrue(page.contains("<title></title>"), page);
    assertTrue(page.contains("<a href='Diagnostics?act=rundiagnostics'>Run all diagnostics</a>"), page);
    assertTrue(page.contains("<a target='_blank' href='Diagnostics?act=xmldiagnostics'>As XML</a>"), page);
    assertTrue(page.contains("<td class='data'>Temporary directory</td>"), page);
    assertTrue(page.contains("<a href='Diagnostics?act=rundiagnostic&diagnosticId=TempDirectoryTester'>Run diagnostic</a>"), page);
    assertTrue(page.contains("<a target='_blank' href='Diagnostics?act=xmldiagnostic&diagnosticId=TempDirectoryTester'>As XML</a>"), page);
  }

  @Test
  void runShowsResultRowsAndDisplayRows() throws Exception {
    for (final String act : new String[] { "rundiagnostic", "rundiagnostics" }) {
      // Both the single run and the run-all action must give the results of HibernateConfigTester.
      // Display rows have an empty first cell, and pass rows show the word Pass and the class
      // resultPASS.
      final String page = get(new Diagnostics(), "act=" + act + "&diagnosticId=HibernateConfigTester");
      assertTrue(page.contains("Results for diagnostic: Hibernate configuration"), page);
      assertTrue(page.contains("<tr class='display'>\n<td class='data'>&nbsp;</td>\n<td class='data'>Dialect</td>\n"
          + "<td class='data fixedwidth'><div class='scroll'>org.hibernate.dialect.HSQLDialect</div></td>"), page);
      assertTrue(page.contains("<tr class='resultPASS'>\n<td class='data'>Pass</td>\n<td class='data'>Database connection</td>\n"
          + "<td class='data fixedwidth'><div class='scroll'>jdbc:hsqldb:mem:audit</div></td>"), page);
    }
  }

  @Test
  void xmlHoldsTheTestWithItsResults() throws Exception {
    for (final String act : new String[] { "xmldiagnostic", "xmldiagnostics" }) {
      // Both XML actions answer with text/xml. The result for DataSourceTester reports the
      // PentahoAudit data source at the in-memory audit database's URL.
      final MockHttpServletResponse response = respond(new Diagnostics(), "act=" + act + "&diagnosticId=DataSourceTester");
      assertEquals("text/xml", response.getContentType());
      assertTrue(response.getContentAsString().contains("<services><diagnostic id=\"DataSourceTester\" name=\"Data sources\">"
          + "<result code=\"PASS\" name=\"PentahoAudit\" value=\"jdbc:hsqldb:mem:audit\"/></diagnostic></services>"),
          response.getContentAsString());
    }
  }

  @Test
  void unknownTestIsNotFoundWithItsIdEscaped() throws Exception {
    // An unknown id is echoed back HTML-escaped in the error, both in the HTML page and in the XML
    // error element.
    assertTrue(get(new Diagnostics(), "act=rundiagnostic&diagnosticId=<b>x")
        .contains("<div class='errormsg'>Diagnostic &lt;b&gt;x not found.</div>"));
    assertEquals("<error>Diagnostic &lt;b&gt;x not found</error>", get(new Diagnostics(), "act=xmldiagnostic&diagnosticId=<b>x"));
  }

  @Test
  void testThatCannotRunShowsItsCode(@TempDir final Path solution) throws Exception {
    // An empty temporary folder as the solution path leaves the email diagnostic without what it
    // needs, so it reports MISSING_PREREQUISITE instead of a result.
    System.setProperty("solution.path", solution.toString());
    assertTrue(get(new Diagnostics(), "act=rundiagnostic&diagnosticId=EmailTester")
        .contains("<div class='errormsg'>Unable to run diagnostic Email server. Reason code: MISSING_PREREQUISITE</div>"));
  }
}
