/*
 * Stand-in for the host platform's page templater, which no registry serves.
 */
package org.pentaho.platform.api.engine;

public interface IUITemplater {

  String[] breakTemplate(String templateName, String title, IPentahoSession session);
}
