/*
 * Stand-in for the host platform's result set headers, which no registry serves.
 */
package org.pentaho.commons.connection;

public interface IPentahoMetaData {

  Object[][] getColumnHeaders();

  Object[][] getRowHeaders();
}
