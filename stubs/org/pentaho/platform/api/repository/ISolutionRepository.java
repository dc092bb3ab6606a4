/*
 * Stand-in for the host platform's solution repository, which no registry serves.
 */
package org.pentaho.platform.api.repository;

import org.pentaho.platform.api.engine.IPentahoSession;

public interface ISolutionRepository {

  void reloadSolutionRepository(IPentahoSession session, int loggingLevel);
}
