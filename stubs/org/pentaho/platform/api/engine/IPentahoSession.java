/*
 * Stand-in for the host platform's user session, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IPentahoSession {
}
