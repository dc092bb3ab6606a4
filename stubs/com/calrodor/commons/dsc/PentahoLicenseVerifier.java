/*
 * Stand-in for the licence library's verifier, which no registry serves. There is no licence
 * here: verify always refuses.
 */
package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.PParam;

public final class PentahoLicenseVerifier
{
  private PentahoLicenseVerifier()
  {
  }

  public static PentahoDscContent verify( final PParam param )
  {
    throw new PentahoLicenseException( "No licence is installed" ); //$NON-NLS-1$
  }
}
