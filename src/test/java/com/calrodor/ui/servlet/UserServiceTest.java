/*
 * Feeds a UsageCounter session events on a mock servlet context, then asks UserService for its
 * statistics. The servlet answers with a SOAP envelope holding the active and peak session counts,
 * or with 409 when there is no counter. Each test runs with a static licence mock opened before it
 * and closed after it.
 */
package com.calrodor.ui.servlet;

import static com.calrodor.ServletTestSupport.mockLicensedVerifier;
import static com.calrodor.ServletTestSupport.respond;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.contains;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;

import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.core.system.UsageCounter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Server usage statistics from the session counter.
 */
class UserServiceTest {

  private MockedStatic<PentahoLicenseVerifier> licence;

  @BeforeEach
  void licensed() {
    licence = mockLicensedVerifier();
  }

  @AfterEach
  void closeLicence() {
    licence.close();
  }

  @Test
  void answersTheCountedSessionsInSoap() throws Exception {
    final MockServletContext context = new MockServletContext();
    final UsageCounter counter = new UsageCounter();
    // Initialises the counter on the same context that the servlet is later given.
    counter.contextInitialized(new ServletContextEvent(context));
    final MockHttpSession first = new MockHttpSession(context);
    // Two sessions are created and the first is then destroyed, so one session stays active while
    // the peak stays at 2.
    counter.sessionCreated(new HttpSessionEvent(first));
    counter.sessionCreated(new HttpSessionEvent(new MockHttpSession(context)));
    counter.sessionDestroyed(new HttpSessionEvent(first));
    final UserService servlet = new UserService();
    // Gives the servlet a config on the same context the counter was initialised with, which is
    // where it reads the counter's figures.
    servlet.init(new MockServletConfig(context));
    final MockHttpServletResponse response = respond(servlet, "");
    assertEquals("text/xml", response.getContentType());
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP-ENV:Body><ExecuteActivityResponse><server-stats><active-sessions>1</active-sessions><peak-sessions>2</peak-sessions>"
        + "</server-stats></ExecuteActivityResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>", response.getContentAsString());
  }

  @Test
  void withoutTheCounterAnswersConflict() throws Exception {
    // A spy keeps the real behaviour while recording calls, so the error log call can be verified.
    // The servlet is never initialised here, so it finds no counter.
    final UserService servlet = Mockito.spy(new UserService());
    final MockHttpServletResponse response = respond(servlet, "");
    assertEquals(409, response.getStatus());
    assertEquals("", response.getContentAsString());
    // This contains is Mockito's substring matcher, not String.contains.
    Mockito.verify(servlet).error(contains("USAGE_MONITOR"));
  }
}
