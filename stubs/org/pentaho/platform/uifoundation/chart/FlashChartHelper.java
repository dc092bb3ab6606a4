/*
 * Stand-in for the host platform's chart renderer, which no registry serves; it draws no chart.
 * It runs the "query" parameter on the "connection" data source, keeps the first "topX" rows
 * when given, and writes plain HTML: a row per category with its values, the category linked by
 * "drill-url" (with _category_ replaced by the category, escaped for a javascript string in a URL
 * in an attribute) when that is not empty.
 */
package org.pentaho.platform.uifoundation.chart;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.pentaho.commons.connection.IPentahoResultSet;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPentahoUrlFactory;
import org.pentaho.platform.engine.services.solution.SolutionHelper;

public final class FlashChartHelper {

  private FlashChartHelper() {
  }

  public static void doFlashChart(final String solutionName, final String actionPath, final String chartName,
      final IParameterProvider parameterProvider, final StringBuffer outputStream, final IPentahoSession userSession,
      final List messages, final IPentahoUrlFactory urlFactory) {
    final IPentahoResultSet data;
    try {
      data = SolutionHelper.runQuery(String.valueOf(parameterProvider.getParameter("connection")), //$NON-NLS-1$
          String.valueOf(parameterProvider.getParameter("query"))); //$NON-NLS-1$
    } catch (Exception e) {
      messages.add(e.getMessage());
      outputStream.append("<div class='errormsg'>").append(StringEscapeUtils.escapeHtml(e.getMessage())).append("</div>"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }
    final Object topX = parameterProvider.getParameter("topX"); //$NON-NLS-1$
    final int limit = topX != null ? Integer.parseInt(topX.toString()) : Integer.MAX_VALUE;
    final Object drillUrl = parameterProvider.getParameter("drill-url"); //$NON-NLS-1$
    outputStream.append("<table class='chart'>"); //$NON-NLS-1$
    int count = 0;
    for (Object[] row = data.next(); row != null && count < limit; row = data.next(), count++) {
      final String category = String.valueOf(row[0]);
      outputStream.append("\n<tr><td class='category'>"); //$NON-NLS-1$
      if (drillUrl != null && drillUrl.toString().length() > 0) {
        outputStream.append("<a href='").append(drillUrl.toString().replace("_category_", //$NON-NLS-1$
            StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(category).replace("%", "%25")).replace("'", "&#39;"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            .append("'>") //$NON-NLS-1$
            .append(StringEscapeUtils.escapeHtml(category)).append("</a>"); //$NON-NLS-1$
      } else {
        outputStream.append(StringEscapeUtils.escapeHtml(category));
      }
      outputStream.append("</td>"); //$NON-NLS-1$
      for (int column = 1; column < row.length; column++) {
        outputStream.append("<td class='value'>").append(row[column]).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      outputStream.append("</tr>"); //$NON-NLS-1$
    }
    outputStream.append("\n</table>"); //$NON-NLS-1$
  }
}
