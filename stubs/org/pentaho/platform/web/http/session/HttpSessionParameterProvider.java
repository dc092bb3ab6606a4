/*
 * Stand-in for the host platform's session parameters, which no registry serves. The stand-in
 * session holds no attributes, so it provides none.
 */
package org.pentaho.platform.web.http.session;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;

public class HttpSessionParameterProvider implements IParameterProvider {

  public HttpSessionParameterProvider(final IPentahoSession session) {
  }

  public Object getParameter(final String name) {
    return null;
  }
}
