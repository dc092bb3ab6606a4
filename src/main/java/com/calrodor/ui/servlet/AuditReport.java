/*
 * Serves an ad-hoc audit report page. The page has a selection panel, and the chosen measures,
 * grouping, filters and date range are turned into a single SQL query over the audit sessions (S),
 * instances (I) and components (C) tables. Each request builds the query text first, then the HTML
 * form, and then either shows the query, hands it to a Flash chart widget, or runs it through an
 * action sequence and renders up to 100 rows as a table. The filter drop-downs are filled by
 * per-filter list action sequences whose result sets are cached in the HTTP session. The page is
 * wrapped in the templater's intro and footer, and the work runs between PentahoSystem's entry and
 * exit points.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.commons.connection.IPentahoResultSet;
import org.pentaho.platform.api.engine.IActionParameter;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ISolutionEngine;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.services.solution.SolutionHelper;
import org.pentaho.platform.uifoundation.chart.FlashChartHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.messages.Messages;
import org.pentaho.platform.web.servlet.ServletBase;

/**
 * A servlet built on ServletBase that keeps no per-request state in fields, so one instance can
 * serve concurrent requests. Everything a request needs lives in locals inside doPost.
 */
public class AuditReport extends ServletBase {

    private static final long serialVersionUID = 4959617031285311098L;

    /**
     * Shared by all instances and returned by getLogger, which ServletBase code can use for its
     * own logging.
     */
    private static final Log logger = LogFactory.getLog(AuditReport.class);

    /**
     * Browsers submit a checked checkbox that has no value attribute as the string "on". Every
     * checkbox on the generated form omits that attribute, so comparing with this constant tells
     * whether a measure or the show-query box was checked.
     */
    private static final String on = "on";

    public AuditReport() {
    }

    /**
     * The selection form submits with method get, so every report refresh arrives here. It is
     * handled exactly like a POST.
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
	    this.doPost(request, response);
    }

    public Log getLogger() {
        return logger;
    }

    // Doubles single quotes so a filter value stays inside its SQL literal
    private static String escapeSql(final String value) {
        // For example, a status filter of O'Brien becomes O''Brien, so the value cannot close the
        // quoted literal in the where clause.
        return value.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Encodes text for use in HTML content and single-quoted attributes
    private static String escapeHtml(final String value) {
        // The apostrophe is replaced after escapeHtml because the markup built here delimits every
        // attribute with single quotes. A value such as it's therefore becomes it&#39;s inside
        // value='...'.
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Appends a select element for one filter, for example name fstatus, to sb. The options come
     * from the action sequence admin/audit/fstatus_list.xaction, or from the copy cached in the
     * HTTP session by an earlier request. If the sequence fails or returns nothing, nothing is
     * appended and the table cell stays empty.
     */
    private void getItemSelect(final String name, final String value, final HttpSession httpSession,
			final StringBuffer sb, final IPentahoSession userSession) {
    	// The cache key is the fixed prefix plus the filter name, so each of the six filters has
    	// its own entry in the user's HTTP session.
    	IPentahoResultSet data = (IPentahoResultSet)httpSession.getAttribute("pentaho_admin_audit_"+name); //$NON-NLS-1$
    	if (data == null) {

    		// The list sequence runs with no inputs and a null output stream, because only its
    		// query-result output parameter is read.
    		final ISolutionEngine se = SolutionHelper.execute("Audit Report", userSession, //$NON-NLS-1$
			"admin/audit/"+name+"_list.xaction", new HashMap<String,String>(), null); //$NON-NLS-1$ //$NON-NLS-2$
        	// 6: the action sequence ran successfully
        	if (se.getStatus() != 6)
        		return;
        	
        	final IActionParameter output = se.getExecutionContext().getOutputParameter("query-result"); //$NON-NLS-1$
        	// Without a query-result output there is nothing to list, so no select is written.
        	if (output == null) {
        		
        		return;
        	}
    
        	data = output.getValueAsResultSet();
    	}
    	if (data == null)
    		return;
    	// The result of memoryCopy() is stored back under the same key on every call, including
    	// calls that started from the cached entry. Later requests can then skip the action
    	// sequence.
    	httpSession.setAttribute("pentaho_admin_audit_"+name, data.memoryCopy()); //$NON-NLS-1$
       	this.getSelect(name, value, sb, data);
	}

    /**
     * Renders the select from the first column of each row in data. The option equal to value is
     * marked selected, and a leading All option with an empty value comes first.
     */
    private void getSelect(final String name, final String value, final StringBuffer sb,
			final IPentahoResultSet data) {
    	
    	// The id and the name both equal the filter's request parameter, such as fuser. On submit
    	// the choice arrives as that parameter, and the selectItem script can find the control
    	// with getElementById.
    	sb.append("<select id='").append(name).append("' name='").append(name).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   		// All is selected when value is null, which doPost arranges for every empty or absent
   		// filter. It submits an empty string, which doPost turns back into null.
   		sb.append("<option value='' "+((value == null) ? "selected" : "")+">"+"All"+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
       	// Reads rows until next() returns null. Only column 0 is used, so a list sequence can
       	// return extra columns without affecting the options.
       	for( Object[] row = data.next(); row != null; row = data.next()) {
       		// A null first cell becomes the sentinel option _null_ labelled null. doPost turns a
       		// user filter of _null_ into "is null", and the selectItem script maps a drilled value
       		// of 'null' to the same sentinel.
       		if (row[0] == null)
            	sb.append("<option value='_null_' ").append(("_null_".equals(value) ? "selected" : "")).append(">"+"null"+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
       		else
       			sb.append("<option value='").append(escapeHtml(row[0].toString())).append("' ").append(row[0].equals(value)?"selected":"").append(">").append(escapeHtml(row[0].toString())).append("</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    	}
       	sb.append("</select>"); //$NON-NLS-1$
	}

    /**
     * Builds and writes the whole page. The order of work is: verify the license content, enter
     * the platform, read and normalize the parameters, compose the SQL from the show choice and
     * the filters, render the selection panel, produce the chosen output, then write intro,
     * scripts, navigation, content and footer.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

        PentahoDscContent dcontent = null;
        try {
            // Verification runs before the try block that enters the platform. A failure therefore
            // becomes a ServletException carrying the localized message, and no unmatched
            // systemExitPoint call is made.
            dcontent = PentahoLicenseVerifier.verify( new PParam() );
        } catch( PentahoLicenseException e ) {

            throw new ServletException( e.getLocalizedMessage() );
        }

        PentahoSystem.systemEntryPoint();

        try {
        	
            // The dialect supplies every database-specific piece used below: table names, start,
            // user and hour column names, the count alias, and the date and date-time patterns.
            final DialectEnum auditDbDialect = DialectEnum.getPentahoDialect();

        	final HttpSession session = request.getSession();
        	
            response.setCharacterEncoding( LocaleHelper.getSystemEncoding() );
            final IPentahoSession userSession = PentahoSessionHolder.getSession();

           final String title = request.getParameter( "desc" ); //$NON-NLS-1$
            
            // Construct template
            String intro = ""; //$NON-NLS-1$
            String footer = ""; //$NON-NLS-1$
            IUITemplater templater = PentahoSystem.get( IUITemplater.class, userSession );
            // When the verified content has no extra value, the templater is dropped. The page
            // then opens with the bad-template message instead of the template header, and the
            // footer stays empty.
            if( dcontent.getExtra() == null ) {

                templater = null;
            }
            // If we have a template object, get the template and break it apart...
            if( templater != null ) {

                // The template is split around the content. The title is the desc parameter, or
                // the localized user audit report text when desc is absent. A sections array
                // shorter than two leaves the missing intro or footer as an empty string.
                final String[] sections = templater.breakTemplate( "template.html", ((title == null)?ProMessages.getInstance().getString("AuditReport.USER_AUDIT_REPORT"):title), userSession ); //$NON-NLS-1$  //$NON-NLS-2$
                if( sections!=null && sections.length > 0 ) intro = sections[0];
                if( sections!=null && sections.length > 1 ) footer = sections[1];
            } else {

                // No templater available
                intro = Messages.getInstance().getString("UI.ERROR_0002_BAD_TEMPLATE_OBJECT"); //$NON-NLS-1$
            }
            
            // The parameter names depend on the consumer amount. For 5, count reads "count" and
            // totalDuration reads "total". For 0 the two swap: count reads "total" and
            // totalDuration reads "count". For a negative amount both read "total".
            String count = request.getParameter((dcontent.getConsumerAmount()>0)?"count":"total"); //$NON-NLS-1$  //$NON-NLS-2$
            final String totalDuration = request.getParameter((dcontent.getConsumerAmount()==0)?"count":"total"); //$NON-NLS-1$  //$NON-NLS-2$
            final String minDuration = request.getParameter("min"); //$NON-NLS-1$
            final String maxDuration = request.getParameter("max"); //$NON-NLS-1$
            final String avgDuration = request.getParameter("avg"); //$NON-NLS-1$
            // With a positive consumer amount, show reads "show"; otherwise it reads "show2".
            // Whenever the amount is at most Integer.MAX_VALUE, show2 reads "show2".
            final String show = request.getParameter((dcontent.getConsumerAmount()>0)?"show":"show2"); //$NON-NLS-1$  //$NON-NLS-2$
            final String show2 = request.getParameter((dcontent.getConsumerAmount()<=Integer.MAX_VALUE)?"show2":"show"); //$NON-NLS-1$  //$NON-NLS-2$
            final String sort = request.getParameter("sort"); //$NON-NLS-1$
            final String showQuery = request.getParameter("showquery"); //$NON-NLS-1$
            String statusFilter = request.getParameter("fstatus"); //$NON-NLS-1$
            String componentFilter = request.getParameter("fcomp"); //$NON-NLS-1$
            String sessionTypeFilter = request.getParameter("fsessiontype"); //$NON-NLS-1$
            String serviceFilter = request.getParameter("fservice"); //$NON-NLS-1$
            String contentFilter = request.getParameter("fcontent"); //$NON-NLS-1$
            String userFilter = request.getParameter("fuser"); //$NON-NLS-1$
            
            String sDateStr = request.getParameter("date1"); //$NON-NLS-1$
            String eDateStr = request.getParameter("date2"); //$NON-NLS-1$
            // The pov value controls whether the selection panel starts open. An absent or empty
            // value becomes "show", so only an explicit "hide" collapses it.
            String pov = request.getParameter("pov"); //$NON-NLS-1$
            if (StringUtils.isEmpty(pov))
            	pov = "show";
            
            // Lenient parsing lets out-of-range fields roll over rather than fail, so a month of
            // 13 rolls into the following year.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(auditDbDialect.getDateFormat());
            dateFormat.setLenient(true);

            final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(auditDbDialect.getDateTimeFormat());
            dateTimeFormat.setLenient(true);
            Date sDate = null;
            Date eDate = null;
            String startDate = null;
            String endDate = null;

            // The date-time pattern is tried first and the date-only pattern second. All
            // exceptions are swallowed, so text that fits neither leaves sDate null, and no start
            // filter is applied.
            if (sDateStr != null) {
            	
            	try {
            		
            		sDate = dateTimeFormat.parse(sDateStr);
            	} catch(Exception ex) { }
            	
            	if (sDate == null) {

                	try {
                		
                		sDate = dateFormat.parse(sDateStr);
                	} catch(Exception ex) { }
            	}
                // The SQL literal is the reformatted value produced by dateTimeFormat, never the
                // submitted text. A date-only input therefore reaches the query with the time
                // fields filled in.
                if (sDate != null)
                	startDate = dateTimeFormat.format(sDate);
            }
            // Parsed the same way as the start date, except for the end-of-day adjustment on the
            // date-only fallback.
            if (eDateStr != null) {
            	
            	try {
            		
            		eDate = dateTimeFormat.parse(eDateStr);
            	} catch(Exception ex) { }

            	if (eDate == null) {

                	try {
                		
                		eDate = dateFormat.parse(eDateStr);
                		// A date-only end date is moved to 23:59:59 of that day. The <= comparison
                		// then keeps rows from the whole day, not only those stamped at midnight.
                		eDate.setHours(23);
                		eDate.setMinutes(59);
                		eDate.setSeconds(59);
                	} catch(Exception ex) { }
            	}
                if (eDate != null)
                	endDate = dateTimeFormat.format(eDate);
            }

            // Detail mode lists raw rows. It skips every aggregate, the group by clause and the
            // order by clause built below.
            final boolean details = "detail".equals(show2); //$NON-NLS-1$
            
            // If no measure is checked, count is forced on. A first visit without parameters then
            // still produces a count column, and the count checkbox renders checked.
            if (!on.equals(count) && !on.equals(totalDuration) && !on.equals(minDuration) && !on.equals(maxDuration) && !on.equals(avgDuration)) {
            	
            	count = on;
            }
            // Each empty filter becomes null. From here on, a non-null value alone means the
            // filter applies, and getSelect marks All for the rest.
            if (StringUtils.isEmpty(statusFilter))
            	statusFilter = null;
            if (StringUtils.isEmpty(componentFilter))
            	componentFilter = null;
            if (StringUtils.isEmpty(sessionTypeFilter))
            	sessionTypeFilter = null;
            if (StringUtils.isEmpty(serviceFilter))
            	serviceFilter = null;
            if (StringUtils.isEmpty(contentFilter))
            	contentFilter = null;
            if (StringUtils.isEmpty(userFilter))
            	userFilter = null;
            
            // Caps only the rows rendered in table and detail views. The SQL itself carries no row
            // limit.
            final int maxResults = 100;
            
            final StringBuffer query = new StringBuffer("select "); //$NON-NLS-1$
            final StringBuffer group = new StringBuffer();
            final StringBuffer order = new StringBuffer();
            
            boolean needSession = false;
            boolean needInstance = false;
            boolean needComponent = false;

            // The drill template holds a _category_ placeholder. In the table it is replaced with
            // each row's first-column value, and for top charts it is passed as drill-url. It
            // stays empty for days, month and hours, and in detail mode.
            String drill = ""; //$NON-NLS-1$
            // Only one branch can match, and it writes the item column together with its group
            // expression. Any other show value, including the form's "invalid", appends nothing.
            if ("sessiontype".equals(show)) { //$NON-NLS-1$

                query.append("S.session_type as \"Session Type\""); //$NON-NLS-1$
                group.append("S.session_type"); //$NON-NLS-1$
                needSession = true;
                drill = "javascript:selectItem( \"fsessiontype\", \"_category_\" )"; //$NON-NLS-1$
            } else
            if ("servicetype".equals(show)) { //$NON-NLS-1$

                query.append("I.service_id as \"Service Type\""); //$NON-NLS-1$
                group.append("I.service_id"); //$NON-NLS-1$
                needInstance = true;
                drill = "javascript:selectItem( \"fservice\", \"_category_\" )"; //$NON-NLS-1$
            } else
            if ("content".equals(show)) { //$NON-NLS-1$

            	// Detail mode lists raw instance columns with no group expression. The trailing
            	// space after the last column stands in for the comma that aggregates would
            	// otherwise add.
            	if (details) {

            		query.append("I.").append(auditDbDialect.getStartColName()).append(" as \"Date and Time\", "); //$NON-NLS-1$ //$NON-NLS-2$
            		query.append("I.status as \"Status\", "); //$NON-NLS-1$
            		query.append("I.").append(auditDbDialect.getUserColName()).append(" as \"User Id\", "); //$NON-NLS-1$ //$NON-NLS-2$
            		query.append("I.session_id as \"Session Id\", "); //$NON-NLS-1$
            		query.append("I.service_id as \"Service Id\", "); //$NON-NLS-1$
            		query.append("I.content_id as \"Content Id\", "); //$NON-NLS-1$
            		query.append("I.engine_id as \"Engine Id\", "); //$NON-NLS-1$
            		query.append("I.instance_id as \"Instance Id\", "); //$NON-NLS-1$
            		query.append("I.message as \"Message\", "); //$NON-NLS-1$
            		query.append("I.duration as \"Duration\" "); //$NON-NLS-1$
            	} else {
            		
            		query.append("I.content_id as \"Content Id\""); //$NON-NLS-1$
            		group.append("I.content_id"); //$NON-NLS-1$
            		drill = "javascript:selectItem( \"fcontent\", \"_category_\" )"; //$NON-NLS-1$
            	}
                needInstance = true;
            } else
            if ("component".equals(show)) { //$NON-NLS-1$

            	// Component detail reads status, ids, message and durations from C, but start time
            	// and user from I.
            	if (details) {

            		query.append("I.").append(auditDbDialect.getStartColName()).append(" as \"Date and Time\", "); //$NON-NLS-1$ //$NON-NLS-2$
            		query.append("C.status as \"Status\", "); //$NON-NLS-1$
            		query.append("I.").append(auditDbDialect.getUserColName()).append(" as \"User Id\", "); //$NON-NLS-1$ //$NON-NLS-2$
            		query.append("C.session_id as \"Session Id\", "); //$NON-NLS-1$
            		query.append("C.service_id as \"Service Id\", "); //$NON-NLS-1$
            		query.append("C.content_id as \"Content Id\", "); //$NON-NLS-1$
            		query.append("C.instance_id as \"Instance Id\", "); //$NON-NLS-1$
            		query.append("C.message as \"Message\", "); //$NON-NLS-1$
                    query.append("C.instance_duration as \"Content Duration\", "); //$NON-NLS-1$
            		query.append("C.duration as \"Duration\" "); //$NON-NLS-1$
            		needInstance = true;
            	} else {
            		
            		query.append("C.component_id as \"Component\""); //$NON-NLS-1$
            		group.append("C.component_id"); //$NON-NLS-1$
            		drill = "javascript:selectItem( \"fcomp\", \"_category_\" )"; //$NON-NLS-1$
            	}
                needComponent = true;
            } else
            if ("user".equals(show)) { //$NON-NLS-1$

                query.append("S.user_id as \"User Id\""); //$NON-NLS-1$
                group.append("S.user_id"); //$NON-NLS-1$
                needSession = true;
                drill = "javascript:selectItem( \"fuser\", \"_category_\" )"; //$NON-NLS-1$
            } else
            if ("status".equals(show)) { //$NON-NLS-1$

                query.append("I.status as \"Status\""); //$NON-NLS-1$
                group.append("I.status"); //$NON-NLS-1$
                needInstance = true;
                drill = "javascript:selectItem( \"fstatus\", \"_category_\" )"; //$NON-NLS-1$
            } else
            if ("days".equals(show)) { //$NON-NLS-1$

                query.append("I.dayOfWeek as \"Day of Week\""); //$NON-NLS-1$
                group.append("I.dayOfWeek"); //$NON-NLS-1$
                order.append("I.dayOfWeek asc"); //$NON-NLS-1$
                needInstance = true;
            } else
            if ("month".equals(show)) { //$NON-NLS-1$

                query.append("I.dayOfMonth as \"Day of Month\""); //$NON-NLS-1$
                group.append("I.dayOfMonth"); //$NON-NLS-1$
                order.append("I.dayOfMonth asc"); //$NON-NLS-1$
                needInstance = true;
            } else
            if ("hours".equals(show)) { //$NON-NLS-1$

            	// One dialect-specific hour column name feeds the select, the group and the order,
            	// so the three always agree.
            	final String hourColumn = "I."+auditDbDialect.getHourColName(); //$NON-NLS-1$
                query.append(hourColumn).append(" as \"Hour of Day\""); //$NON-NLS-1$
                group.append(hourColumn);
                order.append(hourColumn).append(" asc"); //$NON-NLS-1$
                needInstance = true;
            }
            // Each measure is appended with a leading comma after the item column. For example,
            // show=status with count checked gives "select I.status as "Status", count(*) as
            // "<count alias>"".
            if (!details && on.equals(count)) {

                query.append(", count(*) as \"").append(auditDbDialect.getCountColName()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!details && on.equals(totalDuration)) {

                if (needComponent)
                	query.append(", sum(C.duration) as \"Total Duration\" "); //$NON-NLS-1$
                else
                if (needInstance)
                	query.append(", sum(I.duration) as \"Total Duration\" "); //$NON-NLS-1$
                else
                if (needSession) {
                	query.append(", sum(I.duration) as \"Total Duration\" "); //$NON-NLS-1$
                	needInstance = true;
                }
            }
            if (!details && on.equals(minDuration)) {

                if (needComponent)
                	query.append(", min(C.duration) as \"Min Duration\" "); //$NON-NLS-1$
                else
                if (needInstance)
                	query.append(", min(I.duration) as \"Min Duration\" "); //$NON-NLS-1$
                else
                if (needSession) {
                	query.append(", min(I.duration) as \"Min Duration\" "); //$NON-NLS-1$
                	needInstance = true;
                }
            }
            if (!details && on.equals(maxDuration)) {

                if (needComponent)
                	query.append(", max(C.duration) as \"Max Duration\" "); //$NON-NLS-1$
                else
                if (needInstance)
                	query.append(", max(I.duration) as \"Max Duration\" "); //$NON-NLS-1$
                else
                if (needSession) {
                	query.append(", max(I.duration) as \"Max Duration\" "); //$NON-NLS-1$
                	needInstance = true;
                }
            }
            if (!details && on.equals(avgDuration)) {

                if (needComponent)
                	query.append(", avg(C.duration) as \"Avg Duration\" "); //$NON-NLS-1$
                else
                if (needInstance)
                	query.append(", avg(I.duration) as \"Avg Duration\" "); //$NON-NLS-1$
                else
                if (needSession) {
                	query.append(", avg(I.duration) as \"Avg Duration\" "); //$NON-NLS-1$
                	needInstance = true;
                }
            }

            // Status is read from C.status when components are present and from I.status
            // otherwise. Instances are added only when neither table is already in the query.
            if (statusFilter != null && !needInstance && !needComponent) {
            	
            	needInstance = true;
            }
            // Each filter forces the table its where predicate refers to: component to C, session
            // type and user to S, service and content to I.
            if (componentFilter != null) {
            	
            	needComponent = true;
            }
            if (sessionTypeFilter != null || userFilter != null) {
            	
            	needSession = true;
            }
            if (serviceFilter != null || contentFilter != null) {
            	
            	needInstance = true;
            }

            // Tables are listed in the order C, I, S, with " , " separators added only after an
            // earlier table. For show=user with total duration, the result is "from <instances> I
            // , <sessions> S".
            query.append(" from "); //$NON-NLS-1$
            if (needComponent)
            	query.append(" ").append(auditDbDialect.getComponentsTableName()).append(" C"); //$NON-NLS-1$ //$NON-NLS-2$

            // Instances are included whenever components and sessions are both used, because
            // sessions reach components only through I.session_id and I.instance_id.
            if (needInstance || (needComponent && needSession)) {
        	    
            	if (needComponent)
            		query.append(" , "); //$NON-NLS-1$
            	query.append(" ").append(auditDbDialect.getInstancesTableName()).append(" I"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (needSession) {
        	    
            	if (needComponent  || needInstance)
            		query.append(" , "); //$NON-NLS-1$
            	query.append(" ").append(auditDbDialect.getSessionsTableName()).append(" S"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The join predicates follow the flags. For example, show=component in summary mode
            // with a user filter gives "S.session_id=I.session_id and
            // I.instance_id=C.instance_id". A single table gets no join predicate.
            final StringBuffer where = new StringBuffer();
            if (needSession && needComponent)
        	    where.append(" S.session_id=I.session_id and I.instance_id=C.instance_id "); //$NON-NLS-1$
            else
            if (needSession && needInstance)
    		    where.append(" S.session_id=I.session_id "); //$NON-NLS-1$
            else
       	    if (needInstance && needComponent)
       	    	where.append(" I.instance_id=C.instance_id "); //$NON-NLS-1$

            if (startDate != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$
            	
            	if (needComponent)
            		where.append("C.").append(auditDbDialect.getStartColName()).append(" >= '").append(startDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            	else
               	if (needInstance)
            		where.append("I.").append(auditDbDialect.getStartColName()).append(" >='").append(startDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

               	if (needSession) {
            		if (needComponent | needInstance)
                		where.append(" and "); //$NON-NLS-1$
               		where.append("S.").append(auditDbDialect.getStartColName()).append(" >='").append(startDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               	}
            }
            // The end bound mirrors the start bound with <=. Both compare the start column, so an
            // instance that began inside the range matches even if it finished later.
            if (endDate != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$
            	if (needComponent)
            		where.append("C.").append(auditDbDialect.getStartColName()).append(" <='").append(endDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            	else
               	if (needInstance)
            		where.append("I.").append(auditDbDialect.getStartColName()).append(" <='").append(endDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               	if (needSession) {
            		if (needComponent | needInstance)
                		where.append(" and "); //$NON-NLS-1$
               		where.append("S.").append(auditDbDialect.getStartColName()).append(" <='").append(endDate).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               	}
            }
            // Each filter adds " and " only when where already holds text, so the first condition
            // never starts with a dangling connective.
            if (statusFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$
            	
            	// This follows the same C-then-I choice that decided whether instances were needed
            	// for the status filter.
            	if (needComponent)
            		where.append("C.status='").append(escapeSql(statusFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            	else
            		where.append("I.status='").append(escapeSql(statusFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (componentFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$

            	where.append("C.component_id='").append(escapeSql(componentFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (sessionTypeFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$

            	where.append("S.session_type='").append(escapeSql(sessionTypeFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (serviceFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$

            	where.append("I.service_id='").append(escapeSql(serviceFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (contentFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$

            	where.append("I.content_id='").append(escapeSql(contentFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (userFilter != null) {
            	if (where.length() > 0)
            		where.append(" and "); //$NON-NLS-1$

            	// The _null_ sentinel comes from getSelect's null option or from a drilled null
            	// value, and selects users stored as SQL null.
            	if (userFilter.equals("_null_")) //$NON-NLS-1$
                	where.append("S.user_id is null "); //$NON-NLS-1$
            	else
                	where.append("S.user_id='").append(escapeSql(userFilter)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            if (where.length() > 0) {
            	query.append(" where "); //$NON-NLS-1$
            	query.append(where);
            }
            // Detail mode skips grouping, and so do unknown show values, which leave group empty.
            if (!details && group.length() > 0) {
            	query.append(" group by "); //$NON-NLS-1$
            	query.append(group);
            }
            if (!details) {

            	// Days, month and hours have their own fixed ascending order, which takes
            	// precedence over the sort drop-down.
            	if (order.length() > 0) {
            	    query.append(" order by "); //$NON-NLS-1$
            	    query.append(order);
            	} else {
            
	            	// Each sort value maps to one output alias, written in double quotes as in the
	            	// select list. Sort holds a single value, so at most one of these branches
	            	// appends. Unknown values, such as "invalid", leave the database's default
	            	// order.
	            	if ("countDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"").append(auditDbDialect.getCountColName()).append("\" desc"); //$NON-NLS-1$ //$NON-NLS-2$
	            	}
	            	if ("countAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"").append(auditDbDialect.getCountColName()).append("\" asc"); //$NON-NLS-1$ //$NON-NLS-2$
	            	}
	            	if ("totalDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Total Duration\" desc"); //$NON-NLS-1$
	            	}
	            	if ("totalAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Total Duration\" asc"); //$NON-NLS-1$
	            	}
	            	if ("minDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Min Duration\" desc"); //$NON-NLS-1$
	            	}
	            	if ("minAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Min Duration\" asc"); //$NON-NLS-1$
	            	}
	            	if ("maxDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Max Duration\" desc"); //$NON-NLS-1$
	            	}
	            	if ("maxAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Max Duration\" asc"); //$NON-NLS-1$
	            	}
	            	if ("avgDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Avg Duration\" desc"); //$NON-NLS-1$
	            	}
	            	if ("avgAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by \"Avg Duration\" asc"); //$NON-NLS-1$
	            	}
	            	// Item sorting reuses the group expression text. For example, show=user with
	            	// itemDesc gives "order by S.user_id desc".
	            	if ("itemDesc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by ").append(group).append(" desc"); //$NON-NLS-1$ //$NON-NLS-2$
	            	}
	            	if ("itemAsc".equals(sort)) { //$NON-NLS-1$
	
	            		query.append(" order by ").append(group).append(" asc"); //$NON-NLS-1$ //$NON-NLS-2$
	            	}
            	}
            }
            
            // sb first collects the selection panel. The chosen output is then appended, and the
            // whole buffer becomes content.
            final StringBuffer sb = new StringBuffer();
            // The panel is wrapped in povdiv2, which is hidden when pov is "hide". Its link hides
            // povdiv2 and shows the collapsed povdiv1 bar written later in the page.
            sb.append("<div id='povdiv2' style='display:"+(("hide".equals(pov))?"none":"block")+"'>\n"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            sb.append("Selection Panel <a href='javascript:void' onclick=\" document.getElementById('povdiv2').style.display='none';document.getElementById('povdiv1').style.display='block';\">"+ProMessages.getInstance().getString("AuditReport.HIDE_OPTIONS")+"</a>\n"); //$NON-NLS-1$  //$NON-NLS-2$
            // The form has no action attribute, so submitting it reloads this page with the chosen
            // values as query parameters.
            sb.append("<form id='pov' method='get'>\n"); //$NON-NLS-1$
            sb.append("<div style='border:2px solid #cccccc'>\n"); //$NON-NLS-1$
            sb.append("<table width='100%' border='0'>\n<tr><td colspan='100'>Select Measures<br/>"); //$NON-NLS-1$
            // The checkbox names match the parameters read above, and each box re-renders as
            // checked from the submitted value. The forced count therefore appears checked.
            sb.append("<input type='checkbox' id='count' name='count' "+(on.equals(count)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.COUNT")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<input type='checkbox' id='total' name='total' "+(on.equals(totalDuration)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<input type='checkbox' id='avg' name='avg' "+(on.equals(avgDuration)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<input type='checkbox' id='max' name='max' "+(on.equals(maxDuration)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<input type='checkbox' id='min' name='min' "+(on.equals(minDuration)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("</td></tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.REPORT_ON")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.DISPLAY_AS")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SORT_BY")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td></td>"); //$NON-NLS-1$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            // The values of the first option list match the show branches, so the option for the
            // current report is preselected.
            sb.append("<td><select id='show' name='show'>"); //$NON-NLS-1$
            sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<option value='sessiontype' "+("sessiontype".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.SESSION_TYPE")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='servicetype' "+("servicetype".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.SERVICE_TYPE")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='content' "+("content".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.CONTENT_ID")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='component' "+("component".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.COMPONENT")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='user' "+("user".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.USER")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='status' "+("status".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.STATUS")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='hours' "+("hours".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.HOUR")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='days' "+("days".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.DAY_OF_WEEK")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='month' "+("month".equals(show)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.DAY_OF_MONTH")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("</select></td>");  //$NON-NLS-1$
            // The show2 values select the output below: table and detail run the query, chart and
            // top10/top20 render widgets, and anything else shows the no-data row.
            sb.append("<td><select id='show2' name='show2'>"); //$NON-NLS-1$
            sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<option value='table' "+("table".equals(show2)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.SUMMARY_TABLE")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='detail' "+("detail".equals(show2)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.DETAIL_TABLE")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='chart' "+("chart".equals(show2)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.CHART")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='top10' "+("top10".equals(show2)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.TOP_10_CHART")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='top20' "+("top20".equals(show2)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.TOP_20_CHART")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("</select></td>"); //$NON-NLS-1$
            sb.append("<td><select id='sort' name='sort'>"); //$NON-NLS-1$
            sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<option value='countDesc' "+("countDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.COUNT_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='countAsc' "+("countAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.COUNT_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='totalDesc' "+("totalDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            sb.append("<option value='totalAsc' "+("totalAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='avgDesc' "+("avgDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            sb.append("<option value='avgAsc' "+("avgAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='maxDesc' "+("maxDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='maxAsc' "+("maxAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='minDesc' "+("minDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='minAsc' "+("minAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='itemDesc' "+("itemDesc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.ITEM_DESCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<option value='itemAsc' "+("itemAsc".equals(sort)?"selected":"")+">"+ProMessages.getInstance().getString("AuditReport.ITEM_ASCENDING")+"</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("</select></td>"); //$NON-NLS-1$
            sb.append("</tr>\n<tr><td colspan='100'>"+ProMessages.getInstance().getString("AuditReport.FILTERS")+"<br/><table><tr>"); //$NON-NLS-1$  //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.START_DATE")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.END_DATE")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'></td>"); //$NON-NLS-1$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td nowrap>"); //$NON-NLS-1$
            // The submitted date text is echoed only when it parsed. Unparseable text is dropped,
            // which matches the missing date filter in the query.
            sb.append("<input name='date1' value='"+((startDate != null)?escapeHtml(sDateStr):"")+"'> "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<input type='button' value='Pick' onclick='displayDatePicker(\"date1\", false, \"ymd\", \"-\")'>"); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("<td nowrap>"); //$NON-NLS-1$
            sb.append("<input name='date2' value='"+((endDate != null)?escapeHtml(eDateStr):"")+"'> "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<input type='button' value='Pick' onclick='displayDatePicker(\"date2\", false, \"ymd\", \"-\")'>"); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.STATUS")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.COMPONENT")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SESSION_TYPE")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            // Each call may run that filter's list action sequence on the first request in an HTTP
            // session. Later requests reuse the cached copy.
            getItemSelect("fstatus", statusFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            getItemSelect("fcomp", componentFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            getItemSelect("fsessiontype", sessionTypeFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.USER")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.CONTENT")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SERVICE")+"</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("</tr>\n<tr>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            getItemSelect("fuser", userFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            getItemSelect("fcontent", contentFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("<td>"); //$NON-NLS-1$
            getItemSelect("fservice", serviceFilter, session, sb, userSession); //$NON-NLS-1$
            sb.append("</td>"); //$NON-NLS-1$
            sb.append("</tr></table></td></tr>"); //$NON-NLS-1$
            // When checked, this box makes the page show the composed SQL instead of running it.
            sb.append("\n<tr><td colspan='4'><input type='checkbox' id='showquery' name='showquery' "); //$NON-NLS-1$
            sb.append((on.equals(showQuery)?"checked":"")+"/>"+ProMessages.getInstance().getString("AuditReport.SHOW_QUERY")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sb.append("<p/><input type='submit' id='Go' name='Go' value='Go'/>"); //$NON-NLS-1$
            sb.append("\n</form></td></tr></table></div></div>"); //$NON-NLS-1$
            sb.append("\n<table>"); //$NON-NLS-1$

            String content = ""; //$NON-NLS-1$
            // The query is HTML-escaped because it contains the submitted filter values.
            if (on.equals(showQuery)) {
            	sb.append("\n<tr><td colspan='100'><p/><br width='100%' size='1'/>"); //$NON-NLS-1$
            	sb.append(escapeHtml(query.toString()));
            	sb.append("</td></tr>"); //$NON-NLS-1$
            	content = sb.toString();
            } else {

                // Both top charts share one widget definition, and only topX differs. The drill
                // template lets a chart item call selectItem for the matching filter.
                if ("top10".equals(show2) || "top20".equals(show2)) { //$NON-NLS-1$ //$NON-NLS-2$
                    
                    sb.append("\n<tr><td colspan='100'><table><tr><td>\n"); //$NON-NLS-1$
                    final ArrayList messages = new ArrayList();
                    final SimpleParameterProvider parameters = new SimpleParameterProvider();
                    // The widget receives a fixed 1000 by 500 size, the PentahoAudit connection
                    // name and the query buffer itself.
                    parameters.setParameter("image-width", "1000"); //$NON-NLS-1$ //$NON-NLS-2$
                    parameters.setParameter("image-height", "500"); //$NON-NLS-1$ //$NON-NLS-2$
                    parameters.setParameter("connection", "PentahoAudit"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                    parameters.setParameter("drill-url", drill); //$NON-NLS-1$
                    if ("top10".equals(show2)) //$NON-NLS-1$
                        parameters.setParameter("topX", "10"); //$NON-NLS-1$ //$NON-NLS-2$
                    else
                        parameters.setParameter("topX", "20"); //$NON-NLS-1$ //$NON-NLS-2$
                    parameters.setParameter("query", query); //$NON-NLS-1$
            
                    // The widget's markup is appended to sb, so it follows the selection panel
                    // inside the same table cell.
                    FlashChartHelper.doFlashChart("admin", "audit", "top10.flashwidget.xml", parameters, sb, userSession, messages, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    sb.append("\n</td></tr></table></td></tr>\n"); //$NON-NLS-1$
                    content = sb.toString();
                } else
                
                if ("chart".equals(show2)) {  //$NON-NLS-1$

                    // A plain chart uses its own widget file and is given no drill-url.
                    sb.append("\n<tr><td colspan='100'><table><tr><td>\n"); //$NON-NLS-1$
                    final ArrayList messages = new ArrayList();
                    final SimpleParameterProvider parameters = new SimpleParameterProvider();
                    parameters.setParameter("image-width", "1000"); //$NON-NLS-1$ //$NON-NLS-2$
                    parameters.setParameter("image-height", "500"); //$NON-NLS-1$ //$NON-NLS-2$
                    parameters.setParameter("connection", "PentahoAudit"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                    parameters.setParameter("query", query); //$NON-NLS-1$
            
                    FlashChartHelper.doFlashChart("admin", "audit", "chart.flashwidget.xml", parameters, sb, userSession, messages, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    sb.append("\n</td></tr></table></td></tr>\n"); //$NON-NLS-1$
                    content = sb.toString();
                } else
                
                if ("table".equals(show2) || "detail".equals(show2)) { //$NON-NLS-1$ //$NON-NLS-2$
    
                    // Table and detail views run admin/audit/audit1.xaction with the query text as
                    // its only input. The rows come from its query-result output parameter.
                    final HashMap parameters = new HashMap();
                    parameters.put("query", query.toString()); //$NON-NLS-1$
                    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    
                    final ISolutionEngine se = SolutionHelper.execute("Audit Report", userSession, //$NON-NLS-1$
                    "admin/audit/audit1.xaction", parameters, outputStream); //$NON-NLS-1$
                    // 6: the action sequence ran successfully
                    if (se.getStatus() == 6) {
                    	
                        final IActionParameter output = se.getExecutionContext().getOutputParameter("query-result"); //$NON-NLS-1$
                        if (output != null) {
                        	
                        	final IPentahoResultSet resultSet = output.getValueAsResultSet();
                            // If the sequence fails or has no output, this table is never opened,
                            // and content is the panel alone.
                            sb.append("\n<tr><td colspan='100'><table cellpadding='0' cellspacing='0'>"); //$NON-NLS-1$

                            final StringBuffer dataBuffer = new StringBuffer();
                            boolean hasColumnHeaders = false;
                            boolean hasRowHeaders = false;
                            Object[][] columnHeaders = null;
                            Object[][] rowHeaders = null;
                            // Without metadata, dataBuffer stays empty and only an empty table
                            // wrapper is written.
                            if(resultSet.getMetaData() != null) {

                                columnHeaders = resultSet.getMetaData().getColumnHeaders();
                                rowHeaders = resultSet.getMetaData().getRowHeaders();
                                hasColumnHeaders = columnHeaders != null;
                                hasRowHeaders = rowHeaders != null;

                                // build column headers
                                if (hasColumnHeaders) {
                        
                                    // Each header row is one line of column headers. For
                                    // multi-level headers there is one row per level.
                                    for (int row = 0; row < columnHeaders.length; row++) {
                                        
                                        dataBuffer.append("\n<tr>"); //$NON-NLS-1$
                        
                                        // Leave empty cells above the row header columns
                                        if (hasRowHeaders) {
                                        
                                            // The indent uses the width of the first row-header
                                            // entry. This assumes every row-header entry has the
                                            // same number of columns.
                                            for (int indent = 0; indent < rowHeaders[0].length; indent++) {
                                                
                                                dataBuffer.append("<td></td>"); //$NON-NLS-1$
                                            }
                                        }
                                        for (int column = 0; column < columnHeaders[row].length; column++) {
                                            
                                            dataBuffer.append("<td class=\"portlet-table-header\" >").append(columnHeaders[row][column]).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                                        }
                                        dataBuffer.append("</tr>"); //$NON-NLS-1$
                                    }
                                }
                                // Construct the body of the table
                                Object[] dataRow = resultSet.next();
                                // currentRow both counts rendered rows against maxResults and
                                // indexes rowHeaders for the current row.
                                int currentRow = 0;

                                // One formatter of each kind is created per request and reused for
                                // every cell. The date pattern is fixed and does not follow the
                                // audit dialect.
                                final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
                                final DecimalFormat numberFormatter = new DecimalFormat("0.00"); //$NON-NLS-1$
                                // Rendering stops at the end of the result set or after 100 rows,
                                // whichever comes first.
                                while (dataRow != null && currentRow < maxResults) {
                        
                                    dataBuffer.append("\n<tr>"); //$NON-NLS-1$
                                    if (hasRowHeaders) {
                                        
                                        // Row headers are written from the last entry back to the
                                        // first.
                                        for (int rowHeaderCol = rowHeaders[currentRow].length - 1; rowHeaderCol >= 0; rowHeaderCol--) {
                                            
                                            dataBuffer.append("<td>").append(escapeHtml(rowHeaders[currentRow][rowHeaderCol].toString())).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                                        }
                                    }
                                    String href = null;
                                    for (int column = 0; column < dataRow.length; column++) {
                                        
                                        // A null cell renders as --- so the columns stay aligned.
                                        if (dataRow[column] != null) {
                        
                                            final Object cell = dataRow[column];
                                            // href is reset for every non-null cell, so only
                                            // column 0 gets a drill link. For example, a value of
                                            // 50% becomes 50%25 inside the URL, and an apostrophe
                                            // is JavaScript-escaped and then written as &#39;.
                                            href = null;
                                            if(column == 0) { // the first column is the drill category
                                                
                                                // the value goes into a javascript string of a URL in an attribute, so it is escaped for all three
                                                href = drill.replace("_category_", escapeHtml(StringEscapeUtils.escapeJavaScript(dataRow[column].toString()).replace("%", "%25"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                            }
                                            // Strings are left-aligned, and numbers and dates are
                                            // right-aligned. Only string cells can carry the drill
                                            // link.
                                            if (cell instanceof String) {
                                                
                                                if(href != null) { 
                                                    dataBuffer.append("<td style='text-align:left'><a href='") //$NON-NLS-1$
                                                    .append(href)
                                                    .append("'>") //$NON-NLS-1$
                                                    .append(escapeHtml(dataRow[column].toString()))
                                                    .append("</a></td>"); //$NON-NLS-1$
                                                } else {
                                                    dataBuffer.append("<td style='text-align:left'>").append(escapeHtml(dataRow[column].toString())).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                                                }
                                            } else if (cell instanceof BigDecimal) { // printed as-is
                                                dataBuffer.append("<td style='text-align:right'>").append(dataRow[column].toString()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                                            } else if (cell instanceof Integer  || cell instanceof Long) { // NUMBER type
                                                // Integers and longs print their own digits, so
                                                // counts show without decimals.
                                                dataBuffer.append("<td style='text-align:right'>").append(dataRow[column].toString()).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                                            } else if (cell instanceof Number ) { // FLOAT, etc
                                                // Other numbers, such as doubles from avg(), are
                                                // rounded to two decimals: 3.14159 shows as 3.14 and
                                                // 2 shows as 2.00.
                                                dataBuffer.append("<td style='text-align:right'>"); //$NON-NLS-1$
                                                dataBuffer.append(numberFormatter.format(dataRow[column]));
                                                dataBuffer.append("</td>"); //$NON-NLS-1$
                                            } else if (cell instanceof Date) { //DATE type
                                                // Dates use the fixed yyyy-MM-dd HH:mm:ss pattern
                                                // defined above.
                                                dataBuffer.append("<td style='text-align:right'>"); //$NON-NLS-1$
                                                dataBuffer.append(dateFormatter.format((Date)dataRow[column]));
                                                dataBuffer.append("</td>"); //$NON-NLS-1$
                                            }
                                            
                                        } else {
                                            dataBuffer.append("<td>---</td>"); //$NON-NLS-1$
                                        }
                                    }
                                    dataBuffer.append("</tr>"); //$NON-NLS-1$
                                    // The next row is fetched before the counter is incremented,
                                    // so the loop condition sees the new row and the count it will
                                    // be rendered at.
                                    dataRow = resultSet.next();
                                    currentRow++;
                                }
                            }
                            sb.append(dataBuffer);
                            sb.append("\n</table></td></tr>"); //$NON-NLS-1$
                        }
                    }
                    // The snapshot is taken whether or not the query produced rows.
                    content = sb.toString();
                } else {
                    // Reached for "invalid", for an absent show2, and for any other unlisted
                    // value.
                    sb.append("\n<tr><td>No Data To Display</td></tr>"); //$NON-NLS-1$
                    content = sb.toString();
                }
            }

            // Dump out the page...
            final PrintWriter pw = response.getWriter();
            // The output order is fixed: template intro, script, navigation bar, collapsed panel
            // bar, report content, template footer.
            pw.println(intro);
            // The selectItem function has to be on the page before any drill link or chart calls
            // it.
            this.writeScript(pw);
            this.writeTable(pw);

            pw.println(" "); //$NON-NLS-1$
            pw.print("  <div id='povdiv1' style='display:"); //$NON-NLS-1$
            // povdiv1 is visible exactly when povdiv2 was rendered hidden, so only one of the two
            // panels shows at a time.
            if ("hide".equals(pov))
            	pw.print("block");
            else
            	pw.print("none");
            pw.println(";border-bottom:2px solid #cccccc;'>"); //$NON-NLS-1$
            // The (show) link reverses the panel's hide link, swapping the two divs on the client
            // without a new request.
            pw.println(" Selection Panel <a href='javascript:void' onclick=\"document.getElementById('povdiv1').style.display='none'; document.getElementById('povdiv2').style.display='block';\">(show)</a>"); //$NON-NLS-1$ 
            pw.println("  </div>"); //$NON-NLS-1$
            pw.println(" "); //$NON-NLS-1$

            pw.println(content);
            pw.println(footer);


        }
        finally {
            // Balances the systemEntryPoint call made before the try block, including when
            // building the page throws.
            PentahoSystem.systemExitPoint();
        }

	}

	/**
	 * Writes the client-side helper that drill links and chart items call, followed by a script
	 * include.
	 */
	private void writeScript(final PrintWriter writer) {

		writer.println("  <script>"); //$NON-NLS-1$
		// selectItem only preselects a value in the named filter's select. It does not submit the
		// form, so the user still presses Go to apply the drill.
		writer.println("  function selectItem( name, value ) { "); //$NON-NLS-1$
		writer.println("    var form = document.getElementById('pov'); "); //$NON-NLS-1$
		writer.println("    var ctrl = document.getElementById( name ); "); //$NON-NLS-1$
		// A drilled null category arrives as the text null and is mapped to the _null_ sentinel
		// that getSelect uses for null rows.
		writer.println("    if( value == 'null' ) value = '_null_'; "); //$NON-NLS-1$
		writer.println("    if( ctrl ) { "); //$NON-NLS-1$
		writer.println("      if( ctrl.type == 'select-one' ) { "); //$NON-NLS-1$
		writer.println("        for(i=0;i<ctrl.options.length;i++) { "); //$NON-NLS-1$
		// Options are matched by value, so a category with no matching option leaves the current
		// selection unchanged.
		writer.println("          if(ctrl.options[i].value == value) {ctrl.selectedIndex=i;break;} "); //$NON-NLS-1$
		writer.println("        } "); //$NON-NLS-1$
		writer.println("      } "); //$NON-NLS-1$
		writer.println("    } "); //$NON-NLS-1$
		writer.println("  } "); //$NON-NLS-1$
		writer.println("  </script>"); //$NON-NLS-1$
		writer.println("  <script language='JavaScript' src='js/utils.js'></script>"); //$NON-NLS-1$
		writer.println("  "); //$NON-NLS-1$
	}

	/**
	 * Writes the navigation bar with links to Admin and AuditReportList, plus a link that reloads
	 * the current page.
	 */
	private void writeTable(final PrintWriter writer) {

		writer.println("<table width='100%' class='content_table' border='0' cellpadding='0' cellspacing='0' height='20' style='padding-left: 5px; height: 24px;'>"); //$NON-NLS-1$
		writer.println("   <tr>"); //$NON-NLS-1$
		writer.println("      <td>"); //$NON-NLS-1$
		writer.println("         <table>"); //$NON-NLS-1$
		writer.println("            <tr>"); //$NON-NLS-1$
		writer.println("               <td>"); //$NON-NLS-1$
		writer.println(" "); //$NON-NLS-1$
		writer.println("                  <div class='icon_folder_sm'><a href='Admin'>Admin</a></div>"); //$NON-NLS-1$
		writer.println("               </td>"); //$NON-NLS-1$
		writer.println("               <td>"); //$NON-NLS-1$
		writer.println("                  <div class='icon_folder_sm'><a href='AuditReportList'>Audit Reports</a></div>"); //$NON-NLS-1$
		writer.println("               </td>"); //$NON-NLS-1$
		writer.println("               <td>"); //$NON-NLS-1$
		// history.go(0) reloads the current URL, so the current report parameters are kept.
		writer.println("                  <div class='icon_folder_sm'><a href='javascript:history.go(0)'>Ad-Hoc Report</a></div>"); //$NON-NLS-1$
		writer.println("               </td>"); //$NON-NLS-1$
		writer.println("            </tr>"); //$NON-NLS-1$
		writer.println("         </table>"); //$NON-NLS-1$
		writer.println("      </td>"); //$NON-NLS-1$
		writer.println(" "); //$NON-NLS-1$
		writer.println("   </tr>"); //$NON-NLS-1$
		writer.println("</table>"); //$NON-NLS-1$
	}

}
