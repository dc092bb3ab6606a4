/*
 * Stand-in for the host platform's SOAP writer, which no registry serves: the pieces of a
 * SOAP 1.1 envelope around a response body.
 */
package org.pentaho.platform.engine.services;

public final class SoapHelper {

  private SoapHelper() {
  }

  public static String getSoapHeader() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" //$NON-NLS-1$
        + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"; //$NON-NLS-1$
  }

  public static String openSoapResponse() {
    return "<ExecuteActivityResponse>"; //$NON-NLS-1$
  }

  public static String closeSoapResponse() {
    return "</ExecuteActivityResponse>"; //$NON-NLS-1$
  }

  public static String getSoapFooter() {
    return "</SOAP-ENV:Body></SOAP-ENV:Envelope>"; //$NON-NLS-1$
  }
}
