/*
 * Stand-in for the licence library's refusal, which no registry serves.
 */
package com.calrodor.commons.dsc;

public class PentahoLicenseException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public PentahoLicenseException( final String message )
  {
    super( message );
  }
}
