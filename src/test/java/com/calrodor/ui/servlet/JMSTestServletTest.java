/*
 * Runs JMSTestServlet against an embedded, non-persistent ActiveMQ broker and reads back the map
 * message it sends to SharkJMSQueue. It checks the message's four named fields and its five
 * key/value pairs.
 */
package com.calrodor.ui.servlet;

import static com.calrodor.ServletTestSupport.get;
import static com.calrodor.ServletTestSupport.mockLicensedVerifier;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import com.calrodor.commons.dsc.PentahoLicenseVerifier;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The test workflow request, received from the queue of jndi.properties.
 */
class JMSTestServletTest {

  @Test
  void sendsTheRequestToTheQueue() throws Exception {
    final Connection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
    try (MockedStatic<PentahoLicenseVerifier> licence = mockLicensedVerifier()) {
      // A JMS connection delivers no messages to its consumers until it is started.
      connection.start();
      final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      final MessageConsumer consumer = session.createConsumer(session.createQueue("SharkJMSQueue"));
      assertEquals("Send Workflow Request", get(new JMSTestServlet(), ""));
      // Waits up to 10 seconds. On timeout, receive returns null and the next line fails with a
      // NullPointerException.
      final MapMessage message = (MapMessage) consumer.receive(10000);
      assertEquals("instanceId solutionName actionPath actionName", message.getString("instanceId") + " "
          + message.getString("solutionName") + " " + message.getString("actionPath") + " " + message.getString("actionName"));
      // key1 to key5 must hold value1 to value5.
      for (int i = 1; i <= 5; i++) {
        assertEquals("value" + i, message.getString("key" + i));
      }
    } finally {
      connection.close();
    }
  }
}
