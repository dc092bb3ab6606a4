/*
 * Stand-in for the host platform's map of parameters, which no registry serves.
 */
package org.pentaho.platform.engine.core.solution;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.platform.api.engine.IParameterProvider;

public class SimpleParameterProvider implements IParameterProvider {

  private final Map<String, Object> parameters = new HashMap<String, Object>();

  public void setParameter(final String name, final Object value) {
    parameters.put(name, value);
  }

  public Object getParameter(final String name) {
    return parameters.get(name);
  }
}
