/*
 * Stand-in for the host platform's application context, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IApplicationContext {

  String getSolutionPath(String path);

  String getBaseUrl();
}
