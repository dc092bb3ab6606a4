/*
 * Stand-in for the host platform's page templater, which no registry serves: a plain HTML page
 * head that carries the title, and its foot. Mapped in <solution>/system/objects.properties.
 */
package org.pentaho.platform.web.http;

import org.apache.commons.lang.StringEscapeUtils;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUITemplater;

public class PlainUITemplater implements IUITemplater {

  public String[] breakTemplate(final String templateName, final String title, final IPentahoSession session) {
    final String text = StringEscapeUtils.escapeHtml(title);
    return new String[] {
        "<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "</body></html>" }; //$NON-NLS-1$
  }
}
