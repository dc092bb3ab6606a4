/*
 * Stand-in for the host platform's action-sequence engine, which no registry serves. It reads
 * the action sequence <solution>/<actionPath>, puts each parameter in place of {name} in its
 * query, runs the query on the data source that the sequence names and gives the rows as the
 * output "query-result". Data sources: <solution>/system/simple-jndi/jdbc.properties.
 */
package org.pentaho.platform.engine.services.solution;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.pentaho.commons.connection.IPentahoResultSet;
import org.pentaho.commons.connection.memory.MemoryResultSet;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IRuntimeContext;
import org.pentaho.platform.api.engine.ISolutionEngine;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Runs only the query and jndi of the sequence's first action-definition, unlike the platform's
 * engine, which runs every action in the sequence. The output stream argument is ignored here, and
 * any failure (a missing file, element or data source, or an SQL error) is only logged, so the
 * caller sees nothing but a failure status and no query-result output.
 */
public final class SolutionHelper {

  private static final Log logger = LogFactory.getLog(SolutionHelper.class);

  private static final int STATUS_SUCCESS = 6;

  private static final int STATUS_FAILURE = 7;

  private SolutionHelper() {
  }

  public static ISolutionEngine execute(final String description, final IPentahoSession session, final String actionPath,
      final Map parameters, final OutputStream outputStream) {
    IPentahoResultSet rows = null;
    try {
      final Element component = new SAXReader().read(new File(PentahoSystem.getApplicationContext().getSolutionPath(actionPath)))
          .getRootElement().element("action-definition").element("component-definition"); //$NON-NLS-1$ //$NON-NLS-2$
      String query = component.elementText("query"); //$NON-NLS-1$
      for (final Object entry : parameters.entrySet()) {
        final Map.Entry parameter = (Map.Entry) entry;
        query = query.replace("{" + parameter.getKey() + "}", String.valueOf(parameter.getValue())); //$NON-NLS-1$ //$NON-NLS-2$
      }
      rows = runQuery(component.elementText("jndi"), query); //$NON-NLS-1$
    } catch (Exception e) {
      logger.error(description + ": " + actionPath, e); //$NON-NLS-1$
    }
    final IPentahoResultSet output = rows;
    final IRuntimeContext context = name -> (output != null && "query-result".equals(name)) ? () -> output : null; //$NON-NLS-1$
    return new ISolutionEngine() {

      public int getStatus() {
        return output != null ? STATUS_SUCCESS : STATUS_FAILURE;
      }

      public IRuntimeContext getExecutionContext() {
        return context;
      }
    };
  }

  /**
   * Runs a query on a data source of jdbc.properties and keeps its rows in memory.
   */
  public static IPentahoResultSet runQuery(final String dataSource, final String query)
      throws SQLException, ClassNotFoundException {
    final Properties sources = PentahoSystem.getSolutionProperties("system/simple-jndi/jdbc.properties"); //$NON-NLS-1$
    Class.forName(sources.getProperty(dataSource + "/driver")); //$NON-NLS-1$
    try (Connection connection = DriverManager.getConnection(sources.getProperty(dataSource + "/url"), //$NON-NLS-1$
        sources.getProperty(dataSource + "/user"), sources.getProperty(dataSource + "/password")); //$NON-NLS-1$ //$NON-NLS-2$
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(query)) {
      final ResultSetMetaData metaData = resultSet.getMetaData();
      final Object[] labels = new Object[metaData.getColumnCount()];
      for (int column = 0; column < labels.length; column++) {
        labels[column] = metaData.getColumnLabel(column + 1);
      }
      final List<Object[]> rows = new ArrayList<Object[]>();
      while (resultSet.next()) {
        final Object[] row = new Object[labels.length];
        for (int column = 0; column < row.length; column++) {
          row[column] = resultSet.getObject(column + 1);
        }
        rows.add(row);
      }
      return new MemoryResultSet(labels, rows);
    }
  }
}
