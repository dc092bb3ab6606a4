/*
 * Calls each of the six servlets with a plain GET and no licence mock, so
 * PentahoLicenseVerifier.verify throws its refusal. Each servlet must turn that refusal into a
 * ServletException and write nothing to the response.
 */
package com.calrodor.ui.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Without a licence, every servlet refuses the request and writes nothing.
 */
class LicenceRefusalTest {

  @Test
  void eachServletRefusesWithoutLicence() throws Exception {
    final HttpServlet[] servlets = { new AuditReportList(), new AuditReport(), new Diagnostics(), new JMSTestServlet(),
        new LoadDBRepositoryFromVersionControl(), new UserService() };
    for (final HttpServlet servlet : servlets) {
      final MockHttpServletResponse response = new MockHttpServletResponse();
      // Uses the servlet's class name as the failure message, so a failing run names the servlet
      // that did not refuse.
      assertThrows(ServletException.class, () -> servlet.service(new MockHttpServletRequest("GET", "/"), response),
          servlet.getClass().getSimpleName());
      assertEquals("", response.getContentAsString(), servlet.getClass().getSimpleName());
    }
  }
}
