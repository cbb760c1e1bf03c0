/*
 * Holds one started JMS topic connection shared by all publishers, created lazily from the factory
 * named in JNDI through Admin's context. close stops and closes it and clears the instance, so the
 * next getInstance builds a fresh connection.
 */
package net.almevan.util.mq;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

import net.almevan.log.Log;

public class PublisherConnection
{
	private static PublisherConnection _instance = null;
	private Log log = null;

	// Tie a name and topic to be used via PublisherConnection
	// TODO: Put this in configuration

	private static final String TCF_NAME = "JmsTopicConnectionFactory";
	private static final String TOPIC_CONNECTION_PUBLISHER_ID = "FRP_PUBLISHER";

	private TopicConnectionFactory publisherTCF = null;
	private TopicConnection publisherConnection = null;

	public static synchronized PublisherConnection getInstance() throws NamingException, JMSException
	{
		if (_instance == null) {
			_instance = new PublisherConnection();
		}
		return _instance;
	}

	private PublisherConnection() throws NamingException, JMSException
	{
		publisherTCF = (TopicConnectionFactory) Admin.getInstance().createInitialContext().lookup(TCF_NAME);
		publisherConnection = publisherTCF.createTopicConnection();
		// The current-millisecond suffix gives each newly created connection its own client ID,
		// following the FRP_PUBLISHER_ prefix.
		String publisherID = TOPIC_CONNECTION_PUBLISHER_ID + "_" + String.valueOf(System.currentTimeMillis());
		publisherConnection.setClientID(publisherID);
		publisherConnection.start();
	}

	public synchronized void close()
	{
		try {
			if (publisherConnection != null) {
				publisherConnection.stop();
				publisherConnection.close();
			}
		} catch (Exception e) {
		}
		// Cleared even when stop or close throws, so getInstance never hands out this connection
		// again.
		_instance = null;
	}

	public TopicConnection getConnection()
	{
		return publisherConnection;
	}

	public void setLog(Log log)
	{
		this.log = log;
	}
}
