/*
 * Stand-in for the host platform's parameter provider, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IParameterProvider {

  Object getParameter(String name);
}
