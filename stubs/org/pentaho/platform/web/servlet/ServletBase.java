/*
 * Stand-in for the host platform's servlet base class, which no registry serves.
 */
package org.pentaho.platform.web.servlet;

import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class ServletBase extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public abstract Log getLogger();

  public void error(final String message) {
    getLogger().error(message);
  }
}
