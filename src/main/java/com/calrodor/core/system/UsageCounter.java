package com.calrodor.core.system;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Counts the web application's sessions, active and peak. Declared as a listener in web.xml; when
 * the context starts it puts itself there as USAGE_MONITOR.
 */
public class UsageCounter implements ServletContextListener, HttpSessionListener
{
  private int activeSessions;

  private int peakSessions;

  public void contextInitialized( final ServletContextEvent event )
  {
    event.getServletContext().setAttribute( "USAGE_MONITOR", this ); //$NON-NLS-1$
  }

  public void contextDestroyed( final ServletContextEvent event )
  {
    event.getServletContext().removeAttribute( "USAGE_MONITOR" ); //$NON-NLS-1$
  }

  public synchronized void sessionCreated( final HttpSessionEvent event )
  {
    activeSessions++;
    peakSessions = Math.max( peakSessions, activeSessions );
  }

  public synchronized void sessionDestroyed( final HttpSessionEvent event )
  {
    activeSessions--;
  }

  public synchronized String toXmlString()
  {
    return "<active-sessions>" + activeSessions + "</active-sessions><peak-sessions>" + peakSessions //$NON-NLS-1$ //$NON-NLS-2$
        + "</peak-sessions>"; //$NON-NLS-1$
  }
}
