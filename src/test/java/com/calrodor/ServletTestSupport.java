package com.calrodor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;

import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The tests' own mock of the licence verifier, a GET through a servlet, and a count of a part in a page.
 */
public final class ServletTestSupport {

  private ServletTestSupport() {
  }

  /**
   * Mocks the licence verifier for the calling thread until closed: it returns a mocked licence
   * whose extra is a positive Integer, with consumers above 0, issuer and subject set.
   */
  public static MockedStatic<PentahoLicenseVerifier> mockLicensedVerifier() {
    final PentahoDscContent content = Mockito.mock(PentahoDscContent.class);
    Mockito.when(content.getExtra()).thenReturn(Integer.valueOf(1));
    Mockito.when(content.getConsumerAmount()).thenReturn(5L);
    Mockito.when(content.getIssuer()).thenReturn("issuer");
    Mockito.when(content.getSubject()).thenReturn("subject");
    final MockedStatic<PentahoLicenseVerifier> verifier = Mockito.mockStatic(PentahoLicenseVerifier.class);
    verifier.when(() -> PentahoLicenseVerifier.verify(ArgumentMatchers.any())).thenReturn(content);
    return verifier;
  }

  /** A GET request with the parameters of a query string such as "a=1&b=2". */
  private static MockHttpServletRequest request(final String path, final String query) {
    final MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
    for (final String pair : query.split("&")) {
      final int equals = pair.indexOf('=');
      if (equals > 0) {
        request.addParameter(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return request;
  }

  /** The response of the servlet, started in a context of its own unless it was, to a GET of that query string. */
  public static MockHttpServletResponse respond(final HttpServlet servlet, final String query) throws Exception {
    if (servlet.getServletConfig() == null) {
      servlet.init(new MockServletConfig());
    }
    final MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request("/" + servlet.getClass().getSimpleName(), query), response);
    return response;
  }

  /** How many times the part stands in the text. */
  public static int count(final String text, final String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  /** The body that the servlet writes for a GET of that query string. */
  public static String get(final HttpServlet servlet, final String query) throws Exception {
    return respond(servlet, query).getContentAsString();
  }
}
