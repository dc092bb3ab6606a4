package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseException;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.core.system.UsageCounter;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.engine.services.SoapHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.servlet.ServletBase;

/**
 * Servlet that answers both GET and POST with a SOAP document of server usage statistics, after a
 * license check.
 */
public class UserService extends ServletBase
{
	private static final long serialVersionUID = 7859665057286372106L;

	private static final Log logger = LogFactory.getLog(UserService.class);

  /**
   * This servlet handles a get request. However, for simplicity, the get request param/querystring is ignored. We will
   * simply use post to this servlet.
   * 
   * @param request
   *          The HTTP transaction request origination from the requestor.
   * @param response
   *          The HttpServletResponse that will be used to return the response.
   */
  @Override
  protected void doGet( final HttpServletRequest request, final HttpServletResponse response )
    throws ServletException, IOException
  {
    doPost( request, response );
  }

  public Log getLogger()
  {
    return UserService.logger;
  }

  /**
   * This servlet handles a post request. It verifies the license and writes the server usage statistics as a SOAP
   * response.
   * 
   * @param request
   *          The HTTP transaction request including parameters, arguments, files, etc.
   * @param response
   *          The HttpServletResponse that will be used to return the response.
   */
  @Override
  protected void doPost( final HttpServletRequest request, final HttpServletResponse response )
    throws ServletException, IOException
  {
    PentahoDscContent dcontent = null;
    try
    {
      // A failed license check becomes a ServletException, so no response body is written.
      dcontent = PentahoLicenseVerifier.verify( new PParam() );
    }
    catch ( final PentahoLicenseException e )
    {
      throw new ServletException( e );
    }
    // The counter is read from the servlet context under "USAGE_MONITOR"; when it is absent the
    // request ends with 409 Conflict and an empty body, before the output stream is opened.
    final UsageCounter counter = (UsageCounter) getServletContext().getAttribute( "USAGE_MONITOR" );//$NON-NLS-1$
    if ( counter == null )
    {
      this.error( ProMessages.getInstance().getErrorString(
          "UserService.ERROR_0002_ATTRIBUTE_NOT_AVAIL", new Object[] { "USAGE_MONITOR" } ) ); //$NON-NLS-1$
      response.setStatus( HttpServletResponse.SC_CONFLICT );
      return;
    }

    assert ( dcontent != null );
    final OutputStream outputStream = response.getOutputStream();
    try
    {
      // write out the return document
      response.setContentType( "text/xml" );//$NON-NLS-1$
      // Content type and status are set before the first write, because headers can no longer
      // change once the body is committed.
      response.setStatus( HttpServletResponse.SC_OK );
      outputStream.write( SoapHelper.getSoapHeader().getBytes( LocaleHelper.getSystemEncoding() ) );
      outputStream.write( SoapHelper.openSoapResponse().getBytes( LocaleHelper.getSystemEncoding() ) );
      // The server-stats element is always written; it stays empty when the license has no extra
      // data.
      outputStream.write( "<server-stats>".getBytes( LocaleHelper.getSystemEncoding() ) );//$NON-NLS-1$
      // usage statistics are only written when the license carries extra data
      if ( dcontent.getExtra() != null )
      {
        outputStream.write( counter.toXmlString().getBytes( LocaleHelper.getSystemEncoding() ) );
      }
      outputStream.write( "</server-stats>".getBytes( LocaleHelper.getSystemEncoding() ) );//$NON-NLS-1$
      outputStream.write( SoapHelper.closeSoapResponse().getBytes( LocaleHelper.getSystemEncoding() ) );
      outputStream.write( SoapHelper.getSoapFooter().getBytes( LocaleHelper.getSystemEncoding() ) );
    }
    finally
    {
      // Closing in finally ends the response even if a write throws.
      outputStream.close();
    }
  }

}
