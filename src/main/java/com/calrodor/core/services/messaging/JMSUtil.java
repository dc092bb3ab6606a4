package com.calrodor.core.services.messaging;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends workflow requests to a JMS queue. The connection factory and the queue are looked up by
 * JNDI name, with the settings of jndi.properties.
 */
public class JMSUtil
{
  private static final String CONNECTION_FACTORY = "ConnectionFactory"; //$NON-NLS-1$

  /**
   * Sends one MapMessage holding the four names and every entry of the map, then closes the
   * connection.
   */
  public static void sendJMSRequest( final String queueName, final String instanceId, final String solutionName,
      final String actionPath, final String actionName, final Map parameters ) throws NamingException, JMSException
  {
    final InitialContext context = new InitialContext();
    final Connection connection;
    final Queue queue;
    try
    {
      final ConnectionFactory factory = (ConnectionFactory) context.lookup( CONNECTION_FACTORY );
      queue = (Queue) context.lookup( queueName );
      connection = factory.createConnection();
    }
    finally
    {
      context.close();
    }
    try
    {
      final Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
      final MapMessage message = session.createMapMessage();
      message.setString( "instanceId", instanceId ); //$NON-NLS-1$
      message.setString( "solutionName", solutionName ); //$NON-NLS-1$
      message.setString( "actionPath", actionPath ); //$NON-NLS-1$
      message.setString( "actionName", actionName ); //$NON-NLS-1$
      final Iterator entries = parameters.entrySet().iterator();
      while ( entries.hasNext() )
      {
        final Map.Entry entry = (Map.Entry) entries.next();
        message.setObject( entry.getKey().toString(), entry.getValue() );
      }
      session.createProducer( queue ).send( message );
    }
    finally
    {
      connection.close();
    }
  }
}
