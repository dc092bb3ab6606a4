/*
 * Stand-in for the host platform's logging base class, which no registry serves.
 */
package org.pentaho.platform.engine.services;

import java.io.Serializable;

import org.apache.commons.logging.Log;

public abstract class PentahoMessenger implements Serializable {

  private static final long serialVersionUID = 1L;

  public abstract Log getLogger();
}
