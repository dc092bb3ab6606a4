/*
 * Stand-in for the host platform's repository database settings, which no registry serves: the
 * settings of <solution>/system/hibernate/hibernate.properties.
 */
package org.pentaho.platform.repository.hibernate;

import java.util.Properties;

import org.pentaho.platform.engine.core.system.PentahoSystem;

public final class HibernateUtil {

  private HibernateUtil() {
  }

  public static Properties getConfiguration() {
    return PentahoSystem.getSolutionProperties("system/hibernate/hibernate.properties"); //$NON-NLS-1$
  }
}
