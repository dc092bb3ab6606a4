/*
 * Stand-in for the host platform's execution context, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IRuntimeContext {

  IActionParameter getOutputParameter(String name);
}
