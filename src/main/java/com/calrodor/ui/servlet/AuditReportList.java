/*
 * Servlet that renders an HTML page of links to canned audit reports, each offered for the last 24
 * hours, last 7 days, month to date, rolling month and all time. GET and POST both go through
 * doPost. doPost verifies the license content, computes four start timestamps in the audit
 * database dialect's date-time format, and wraps the page in the UI templater's frame. It then
 * writes a script block, the header tables and one row per report through addRow. Work after
 * PentahoSystem.systemEntryPoint is paired with systemExitPoint by a finally block.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.messages.Messages;
import org.pentaho.platform.web.servlet.ServletBase;

public class AuditReportList extends ServletBase {

  private static final long serialVersionUID = 1361159406756909520L;
  private static final Log logger = LogFactory.getLog(AuditReportList.class);

  /* (non-Javadoc)
   * @see org.pentaho.platform.web.servlet.ServletBase#getLogger()
   */
  @Override
  public Log getLogger() {
    return logger;
  }



  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    // GET is handled exactly like POST, so report links can be opened directly.
    doPost( req, resp );
  }

  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    // The report list is only served with a valid license.
    final PentahoDscContent dcontent;
	  // A PentahoLicenseException is rethrown as ServletException before the system entry point,
	  // so nothing is written and no exit point is needed.
	  try {
		  dcontent = PentahoLicenseVerifier.verify(new PParam());
	  } catch (PentahoLicenseException e) {
		  throw new ServletException(e);
	  }

    PentahoSystem.systemEntryPoint();
    
    try {
      assert dcontent != null;
      
       // Chosen once per request; its date-time pattern formats every timestamp placed in the
       // links.
       final DialectEnum auditDbDialect = DialectEnum.getPentahoDialect();
      
      // Set before getWriter is called, which the servlet API requires for the encoding to take
      // effect on the writer.
      resp.setCharacterEncoding(LocaleHelper.getSystemEncoding());
      final IPentahoSession userSession = PentahoSessionHolder.getSession();

      // The date formats depend on the dialect of the audit database.

      final SimpleDateFormat dateFormat = new SimpleDateFormat(auditDbDialect.getDateFormat());
      dateFormat.setLenient(true);
      final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(auditDbDialect.getDateTimeFormat());
      dateTimeFormat.setLenient(true);
      final Calendar mtdCal = new GregorianCalendar();
      // Month-to-date start: with a positive consumer amount this is the first of the current
      // month at 00:00:00, e.g. 15 March gives 1 March. With zero, the lenient calendar rolls day
      // 0 to the last day of the previous month. Milliseconds keep the current value.
      mtdCal.set(Calendar.DAY_OF_MONTH, dcontent.getConsumerAmount() > 0? 1 : 0);
      mtdCal.set(Calendar.HOUR_OF_DAY, 0);
      mtdCal.set(Calendar.MINUTE, 0);
      mtdCal.set(Calendar.SECOND, 0);
      // Rolling month, week and day are offsets from the current moment with the time of day kept;
      // e.g. at 15 March 10:30 they are 15 February, 8 March and 14 March, all at 10:30.
      final Calendar monthCal = new GregorianCalendar();
      monthCal.add(Calendar.MONTH, -1);
      final Calendar weekCal = new GregorianCalendar();
      weekCal.add(Calendar.DAY_OF_MONTH, -7);
      final Calendar dayCal  = new GregorianCalendar();
      dayCal.add(Calendar.DAY_OF_MONTH, -1);

      // The start timestamp's query parameter is named date when the consumer amount is zero and
      // date1 otherwise.
      final String pname = dcontent.getConsumerAmount() == 0? "&date=": "&date1=";
      // Each value is the parameter prefix plus the URL-encoded formatted timestamp, ready to
      // append to a report URL.
      final String mtd   = pname+URLEncoder.encode(dateTimeFormat.format(mtdCal.getTime()));
      final String month = pname+URLEncoder.encode(dateTimeFormat.format(monthCal.getTime()));
      final String week  = pname+URLEncoder.encode(dateTimeFormat.format(weekCal.getTime()));
      final String day   = pname+URLEncoder.encode(dateTimeFormat.format(dayCal.getTime()));

      // Empty defaults mean a missing template section simply leaves that part of the page out.
      String intro      = "";
      String footer     = "";

      final IUITemplater templater = PentahoSystem.get(IUITemplater.class, userSession);
      if (templater != null) {
    		  // let the templater build the page frame around the report list
        final String[] sections = templater.breakTemplate("template.html",
ProMessages.getInstance().getString("AuditReport.USER_AUDIT_REPORT"), userSession);
        // The first section is written before the report list and the second after it; a null or
        // short array leaves the empty defaults.
        if (sections != null && sections.length > 0) {
          intro = sections[0];
        }
        if (sections != null && sections.length > 1) {
          footer = sections[1];
        }
      } else {
        // no templater available, show an error message instead
        intro = Messages.getInstance().getString("UI.ERROR_0002_BAD_TEMPLATE_OBJECT");
      }

      // Order matters: the intro, script and header tables open the markup that the report rows
      // and closing tags below complete.
      final PrintWriter writer = resp.getWriter();
      writer.println(intro);
      writeScript(writer);
      writeTables(writer);
      
      writer.println("");
      
      // Each row pairs a localized title with a base AuditReport query; addRow appends the date
      // parameter and description for each period column.
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.MOST_FREQ_USED_CONTENT"), "AuditReport?count=on&show=content&show2=top20&sort=countDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.LEAST_FREQ_USED_CONTENT"), "AuditReport?count=on&show=content&show2=top20&sort=countAsc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.MOST_FREQ_USED_COMPONENTS"), "AuditReport?count=on&show=component&show2=top20&sort=countDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.LEAST_FREQ_USED_COMPONENTS"), "AuditReport?count=on&show=component&show2=top20&sort=countAsc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.MOST_CPU_BY_CONTENT"), "AuditReport?total=on&show=content&show2=top20&sort=totalDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.MOST_CPU_BY_USER"), "AuditReport?total=on&show=user&show2=top20&sort=totalDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.DURATION_BY_CONTENT"), "AuditReport?total=on&avg=on&max=on&min=on&show=content&show2=table&sort=avgDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.DURATION_BY_COMPONENT"), "AuditReport?total=on&avg=on&max=on&min=on&show=component&show2=table&sort=avgDesc&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.FAILURES_BY_CONTENT"), "AuditReport?show=content&show2=detail&sort=invalid&fstatus=fail&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.FAILURES_BY_COMPONENT"), "AuditReport?show=component&show2=detail&sort=invalid&fstatus=fail&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.REQUESTS_BY_DAY_OF_MONTH"), "AuditReport?count=on&show=month&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.REQUESTS_BY_DAY_OF_WEEK"), "AuditReport?count=on&show=days&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.REQUESTS_BY_HOUR_OF_DAY"), "AuditReport?count=on&show=hours&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.CPU_BY_DAY_OF_MONTH"), "AuditReport?total=on&show=month&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.CPU_BY_DAY_OF_WEEK"), "AuditReport?total=on&show=days&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
      writer.println(addRow(ProMessages.getInstance().getString("AuditReportList.CPU_BY_HOUR_OF_DAY"), "AuditReport?total=on&show=hours&show2=chart&sort=invalid&pov=hide", day, week, month, mtd));
     
      // Closes the table and center element that writeTables left open, before the template
      // footer.
      writer.println("  </table>");
      writer.println("  </center>");
      writer.println(footer);
    } finally {
        PentahoSystem.systemExitPoint();
    }
  }

  /**
   * Emits selectItem, which selects the option matching value in the select-one control whose id
   * is name, mapping the string 'null' to '_null_'. The date picker script is loaded afterwards.
   */
  private void writeScript(final PrintWriter writer) {
    writer.println("  <script>");
    writer.println("  function selectItem( name, value ) { ");
    writer.println("    var form = document.getElementById('pov'); ");
    writer.println("    var ctrl = document.getElementById( name ); ");
    writer.println("    if( value == 'null' ) value = '_null_'; ");
    writer.println("    if( ctrl ) { ");
    writer.println("      if( ctrl.type == 'select-one' ) { ");
    writer.println("        for(i=0;i<ctrl.options.length;i++) { ");
    writer.println("          if(ctrl.options[i].value == value) {ctrl.selectedIndex=i;break;} ");
    writer.println("        } ");
    writer.println("      } ");
    writer.println("    } ");
    writer.println("  } ");
    writer.println("  </script>");

    writer.println("  <script language='JavaScript' src='js/datepicker.js'></script>");    
  }
  
  /**
   * Writes the breadcrumb table, then opens a centered 700px table whose second row holds an empty
   * cell and five period headers. Both the table and the center element are left open for the
   * report rows.
   */
  private void writeTables(final PrintWriter writer) {
    writer.println("<table width='100%' class='content_table' border='0' cellpadding='0' cellspacing='0' height='20' style='padding-left: 5px; height: 24px;'>");
    writer.println("   <tr>");
    writer.println("      <td>");
    writer.println("         <table>");
    writer.println("            <tr>");
    writer.println("               <td>");
    writer.println("");
    writer.println("                  <div class='icon_folder_sm'><a href='Admin'>Admin</a></div>");
    writer.println("               </td>");
    writer.println("               <td>");
    writer.println("                  <div class='icon_folder_sm'><a href='javascript:history.go(0)'>Audit Reports</a></div>");
    writer.println("               </td>");
    writer.println("            </tr>");
    writer.println("         </table>");
    writer.println("      </td>");
    writer.println("");
    writer.println("   </tr>");
    writer.println("</table>");
    writer.println("");
    writer.println("<center>");
    writer.println("");
    writer.println("  <table style='width:700px' border='0' cellpadding='0' cellspacing='0'>");
    writer.println("      <tr>");
    writer.println("        <td colspan='20' class='content_pagehead' style='text-align:center'>");
    writer.println(ProMessages.getInstance().getString("AuditReportList.CLICK_FOR_STANDARD_REPORT"));
    // append keeps the line open so the closing anchor tag lands right after the link text.
    writer.append("          <a href='AuditReport'>").append(ProMessages.getInstance().getString("AuditReportList.CLICK_FOR_AD_HOC_REPORT"));
    writer.println("</a>");
    writer.println("        </td>");
    writer.println("      </tr>");
    writer.println("    <tr>");
    writer.println("      <td></td>");
    printTd("AuditReportList.LAST_24_HOURS", writer);
    printTd("AuditReportList.LAST_7_DAYS", writer);
    printTd("AuditReportList.MONTH_TO_DATE", writer);
    printTd("AuditReportList.ROLLING_MONTH", writer);
    printTd("AuditReportList.ALL_TIME", writer);
    writer.println("    </tr>");
  }

  /**
   * Writes one centered header cell holding the message looked up by key.
   */
  private void printTd(final String messageName, final PrintWriter writer) {
    writer.append("      <td class='portlet-table-header' style='text-align:center'>")
          .append(ProMessages.getInstance().getString(messageName));
    writer.println("</td>");
  }

  /**
   * Splits template around the first occurrence of token and returns the text before and after it,
   * or null when the token is absent; e.g. 'a#b#c' with '#' gives 'a' and 'b#c'.
   */
  private final String[] breakTemplate( final String template, final String token ){
    // find the token within the template
    final int index = template.indexOf(token);
    if (index == -1) {
      return null;
    }
    final String[] sections = new String[2];

    sections[0] = template.substring(0,index);
    sections[1] = template.substring(index+token.length());
    return sections;
  }

  /**
   * Cells are written as day, week, mtd, month and then no date. This matches the header order
   * last 24 hours, last 7 days, month to date, rolling month, all time, even though the parameters
   * arrive in a different order.
   */
  private String addRow(final String title, final String url, final String day, final String week, final String month, final String mtd) {
    final StringBuffer sb = new StringBuffer();
    // The URL-encoded title is appended to every link as desc, including the all-time link, which
    // carries no date parameter.
    final String desc = "&desc="+URLEncoder.encode(title);
    sb.append("<tr><td style='text-align:right'>" + title + "</td>\n");
    sb.append("<td style='text-align:center'><a href='"+url+day+desc+"'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n");
    sb.append("<td style='text-align:center'><a href='"+url+week+desc+"'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n");
    sb.append("<td style='text-align:center'><a href='"+url+mtd+desc+"'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n");
    sb.append("<td style='text-align:center'><a href='"+url+month+desc+"'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n");
    sb.append("<td style='text-align:center'><a href='"+url+desc+"'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n");
    sb.append("</tr>\n");
    return sb.toString();
  }
}
