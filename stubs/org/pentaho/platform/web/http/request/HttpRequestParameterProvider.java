/*
 * Stand-in for the host platform's request parameters, which no registry serves.
 */
package org.pentaho.platform.web.http.request;

import javax.servlet.http.HttpServletRequest;

import org.pentaho.platform.api.engine.IParameterProvider;

public class HttpRequestParameterProvider implements IParameterProvider {

  private final HttpServletRequest request;

  public HttpRequestParameterProvider(final HttpServletRequest request) {
    this.request = request;
  }

  public Object getParameter(final String name) {
    return request.getParameter(name);
  }
}
