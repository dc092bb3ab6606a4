/*
 * Stand-in for the host platform's URL factory, which no registry serves: its display URL is
 * the URL it was made with.
 */
package org.pentaho.platform.util.web;

import org.pentaho.platform.api.engine.IPentahoUrlFactory;

public class SimpleUrlFactory implements IPentahoUrlFactory {

  private final String url;

  public SimpleUrlFactory(final String url) {
    this.url = url;
  }

  public IPentahoUrl getDisplayUrlBuilder() {
    return () -> url;
  }
}
