/*
 * Stand-in for the host platform's URL factory, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IPentahoUrlFactory {

  IPentahoUrl getDisplayUrlBuilder();

  interface IPentahoUrl {

    String getUrl();
  }
}
