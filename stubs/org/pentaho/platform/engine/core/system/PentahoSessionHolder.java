/*
 * Stand-in for the host platform's session holder, which no registry serves: one session per
 * thread.
 */
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoSession;

public final class PentahoSessionHolder {

  private static final ThreadLocal<IPentahoSession> SESSION = ThreadLocal.withInitial(() -> new IPentahoSession() {
  });

  private PentahoSessionHolder() {
  }

  public static IPentahoSession getSession() {
    return SESSION.get();
  }
}
