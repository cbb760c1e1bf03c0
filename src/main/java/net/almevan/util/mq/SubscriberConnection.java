/*
 * Holds one started JMS topic connection shared by all subscribers, created lazily from the
 * factory found in JNDI through Admin's context. getInstance is synchronized so concurrent callers
 * get the same instance. close stops and closes the connection and clears the instance, so the
 * next call builds a fresh one.
 */
package net.almevan.util.mq;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

import net.almevan.log.Log;

public class SubscriberConnection {

	private static SubscriberConnection _instance = null;
	private Log log = null;

	// Tie a name and topic to be used via SubscriberConnection
	// TODO: Put this in configuration

	private static final String TCF_NAME = "JmsTopicConnectionFactory";
	private static final String TOPIC_CONNECTION_CLIENT_ID = "FRP_SUBSCRIBER";

	private TopicConnectionFactory subscriberTCF = null;
	private TopicConnection subscriberConnection = null;

	public static synchronized SubscriberConnection getInstance() throws JMSException, NamingException {
		if (_instance == null) {
			_instance = new SubscriberConnection();
		}
		return _instance;
	}

	private SubscriberConnection() throws JMSException, NamingException {
		subscriberTCF = (TopicConnectionFactory) Admin.getInstance().createInitialContext().lookup(TCF_NAME);
		subscriberConnection = subscriberTCF.createTopicConnection();
		// assign a unique client identifier
		// TODO: Make this as time and host
		String clientID = TOPIC_CONNECTION_CLIENT_ID + "_" + String.valueOf(System.currentTimeMillis());
		// JMS needs a client ID for durable subscriptions. The millisecond suffix makes each newly
		// created connection's ID differ from the previous one.
		subscriberConnection.setClientID(clientID);
		// The connection is started before any session exists, so subscribers created on it
		// receive messages as soon as they are made.
		subscriberConnection.start();
	}

	public synchronized void close() {
		try {
			if (subscriberConnection != null) {
				subscriberConnection.stop();
				subscriberConnection.close();
			}
		} catch (Exception e) {
		}
		// Cleared even if stop or close throws, so a broken connection is not handed out again.
		_instance = null;
	}

	public TopicConnection getConnection() {
		return subscriberConnection;
	}

	public void setLog(Log log) {
		this.log = log;
	}
}
