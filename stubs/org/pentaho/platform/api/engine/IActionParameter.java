/*
 * Stand-in for the host platform's action parameter, which no registry serves.
 */
package org.pentaho.platform.api.engine;

import org.pentaho.commons.connection.IPentahoResultSet;

public interface IActionParameter {

  IPentahoResultSet getValueAsResultSet();
}
