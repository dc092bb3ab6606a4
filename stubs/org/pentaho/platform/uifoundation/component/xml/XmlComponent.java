/*
 * Stand-in for the host platform's XML component, which no registry serves. It renders
 * text/xml only; no stylesheet is applied.
 */
package org.pentaho.platform.uifoundation.component.xml;

import java.util.List;

import org.dom4j.Document;
import org.pentaho.platform.api.engine.IPentahoUrlFactory;
import org.pentaho.platform.uifoundation.component.BaseComponent;

public abstract class XmlComponent extends BaseComponent {

  private static final long serialVersionUID = 1L;

  public XmlComponent(final IPentahoUrlFactory urlFactory, final List messages, final String baseUrl) {
  }

  public abstract Document getXmlContent();

  public void setXsl(final String mimeType, final String xsl) {
  }

  public void setXslProperty(final String name, final String value) {
  }

  public String getContent(final String mimeType) {
    final Document document = getXmlContent();
    if (document == null || !"text/xml".equals(mimeType)) { //$NON-NLS-1$
      return null;
    }
    return document.asXML();
  }
}
