/*
 * Stand-in for the host platform's object factory, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IPentahoObjectFactory {

  <T> T get(Class<T> interfaceClass, IPentahoSession session);
}
