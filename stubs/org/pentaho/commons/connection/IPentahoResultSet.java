/*
 * Stand-in for the host platform's result set, which no registry serves.
 */
package org.pentaho.commons.connection;

public interface IPentahoResultSet {

  /** The next row, or null after the last. */
  Object[] next();

  /** An independent copy that reads from the first row. */
  IPentahoResultSet memoryCopy();

  IPentahoMetaData getMetaData();
}
