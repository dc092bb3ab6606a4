/*
 * Stand-in for the host platform's solution engine, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface ISolutionEngine {

  int getStatus();

  IRuntimeContext getExecutionContext();
}
