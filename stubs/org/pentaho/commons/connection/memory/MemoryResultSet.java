/*
 * Stand-in for the host platform's in-memory result set, which no registry serves: one row of
 * column labels and no row headers.
 */
package org.pentaho.commons.connection.memory;

import java.util.List;

import org.pentaho.commons.connection.IPentahoMetaData;
import org.pentaho.commons.connection.IPentahoResultSet;

public class MemoryResultSet implements IPentahoResultSet, IPentahoMetaData {

  private final Object[] columnLabels;

  private final List<Object[]> rows;

  private int nextRow;

  public MemoryResultSet(final Object[] columnLabels, final List<Object[]> rows) {
    this.columnLabels = columnLabels;
    this.rows = rows;
  }

  public Object[] next() {
    return nextRow < rows.size() ? rows.get(nextRow++) : null;
  }

  public IPentahoResultSet memoryCopy() {
    return new MemoryResultSet(columnLabels, rows);
  }

  public IPentahoMetaData getMetaData() {
    return this;
  }

  public Object[][] getColumnHeaders() {
    return new Object[][] { columnLabels };
  }

  public Object[][] getRowHeaders() {
    return null;
  }
}
