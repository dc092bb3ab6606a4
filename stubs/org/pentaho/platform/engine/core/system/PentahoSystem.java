/*
 * Stand-in for the host platform's system services, which no registry serves. The solution
 * folder is named by the system property solution.path (default "solution"), the base URL by
 * base.url; objects are created from the mappings of <solution>/system/objects.properties.
 */
package org.pentaho.platform.engine.core.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;

public final class PentahoSystem {

  private static final IApplicationContext APPLICATION_CONTEXT = new IApplicationContext() {

    public String getSolutionPath(final String path) {
      return new File(System.getProperty("solution.path", "solution"), path).getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getBaseUrl() {
      return System.getProperty("base.url", "http://localhost:8080/"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  };

  private static final IPentahoObjectFactory OBJECT_FACTORY = new IPentahoObjectFactory() {

    public <T> T get(final Class<T> interfaceClass, final IPentahoSession session) {
      final String className = getSolutionProperties("system/objects.properties").getProperty(interfaceClass.getName()); //$NON-NLS-1$
      if (className == null) {
        return null;
      }
      try {
        return interfaceClass.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(className, e);
      }
    }
  };

  private PentahoSystem() {
  }

  public static IApplicationContext getApplicationContext() {
    return APPLICATION_CONTEXT;
  }

  public static IPentahoObjectFactory getObjectFactory() {
    return OBJECT_FACTORY;
  }

  public static <T> T get(final Class<T> interfaceClass, final IPentahoSession session) {
    return OBJECT_FACTORY.get(interfaceClass, session);
  }

  /**
   * Reads a properties file of the solution folder; a missing file gives no properties.
   */
  public static Properties getSolutionProperties(final String path) {
    final Properties properties = new Properties();
    final File file = new File(APPLICATION_CONTEXT.getSolutionPath(path));
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return properties;
  }

  // The host sets up and tears down its per-request state here; this stand-in keeps none.
  public static void systemEntryPoint() {
  }

  public static void systemExitPoint() {
  }
}
