/*
 * Stand-in for the host platform's version reader, which no registry serves: the title and
 * version that the manifest gives the class's package.
 */
package org.pentaho.platform.util;

public class VersionHelper {

  public String getVersionInformation(final Class clazz) {
    final Package pkg = clazz.getPackage();
    final String title = pkg.getImplementationTitle();
    final String version = pkg.getImplementationVersion();
    return (title != null ? title : pkg.getName()) + " " + (version != null ? version : "(no version in the manifest)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
