/*
 * Stand-in for the host platform's locale settings, which no registry serves.
 */
package org.pentaho.platform.util.messages;

public final class LocaleHelper {

  private LocaleHelper() {
  }

  public static String getSystemEncoding() {
    return "UTF-8"; //$NON-NLS-1$
  }
}
