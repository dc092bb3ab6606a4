/*
 * Stand-in for the host platform's UI component base, which no registry serves.
 */
package org.pentaho.platform.uifoundation.component;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;

public abstract class BaseComponent implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final int DEBUG = 2;

  private static final int INFO = 3;

  private static final int ERROR = 5;

  public abstract Log getLogger();

  public abstract boolean validate();

  public boolean validate(final IPentahoSession session, final Object listener) {
    return validate();
  }

  public int getLoggingLevel() {
    if (getLogger().isDebugEnabled()) {
      return DEBUG;
    }
    return getLogger().isInfoEnabled() ? INFO : ERROR;
  }

  // Only a stylesheet reads the providers, and this stand-in applies none.
  public void setParameterProvider(final String name, final IParameterProvider provider) {
  }
}
