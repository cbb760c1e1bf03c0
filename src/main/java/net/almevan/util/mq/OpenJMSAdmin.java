package net.almevan.util.mq;

import java.net.InetAddress;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.exolab.core.service.ServiceManager;
import org.exolab.jms.administration.AdminConnectionFactory;
import org.exolab.jms.administration.JmsAdminServerIfc;
import org.exolab.jms.messagemgr.MessageMgr;

/** This class is basicly abstarcting some function of org.exolab.jms.administration.JmsAdminServerIfc */

public class OpenJMSAdmin extends Admin
{
	/**
	 * Single shared instance, created lazily under the class lock.
	 */
	private static OpenJMSAdmin instance = null;
	private InitialContext ictx = null;
	private JmsAdminServerIfc adminConnection = null;

	public static synchronized Admin getInstance()
	{
		if (instance == null) {
			instance = new OpenJMSAdmin();
		}
		return instance;
	}

	public static synchronized void destoryInstance()
	{
		instance = null;
	}

	/**
	 * Both the JNDI context and the admin connection use the in-VM OpenJMS URL. A failure is only
	 * printed and the instance is still built, with ictx or adminConnection left null.
	 */
	private OpenJMSAdmin() {
		try {
			Properties props = new Properties();
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.exolab.jms.jndi.InitialContextFactory");
			props.setProperty(Context.PROVIDER_URL, "embedded://");
			ictx = new InitialContext(props);
			InetAddress.getLocalHost().getHostName();
			String url = "embedded://";
			adminConnection = AdminConnectionFactory.create(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createQueueConnectionFactory(String name) {
		// not supported
	}

	public void createTopicConnectionFactory(String name) {
		// not supported
	}

	public void createQueue(String name) {
		// not supported
	}

	/**
	 * The false flag adds the destination as a topic, not a queue.
	 */
	public void createTopic(String name) throws Exception {
		adminConnection.addDestination(name, new Boolean(false));
	}

	public void deleteQueue(String name) {
		// not supported
	}

	public void deleteTopic(String name) {
		// not supported
	}

	public void deleteQueueConnectionFactory(String name) {
		// not supported
	}
	public void deleteTopicConnectionFactory(String name) {
		// not supported
	}
	/**
	 * Returns the one context built in the constructor, not a new one. It is null if construction
	 * failed.
	 */
	public InitialContext createInitialContext() throws NamingException {
		return ictx;
	}

	/**
	 * A durable subscriber's pending count is read per subscriber. Otherwise the count comes from
	 * getQueueMessageCount on the topic name. An exception from the durable check counts as "not
	 * durable".
	 */
	public int getTopicMessageCount(String topicName, String subscriberName) throws Exception {
		int messageCount;
		// first check if this is a valid durable consumer
		boolean durCust = false;
		try {
			durCust = adminConnection.durableConsumerExists(subscriberName);
		} catch (Exception e) {
			// not a durable consumer
		}
		if (durCust) {
			messageCount = adminConnection.getDurableConsumerMessageCount(topicName, subscriberName);
		} else {
			messageCount = adminConnection.getQueueMessageCount(topicName);
		}
		return messageCount;
	}

	/**
	 * Stops the services of the in-VM server, as the admin connection's stopServer does, which
	 * would also exit the JVM 5 seconds later. The message manager is stopped first: its service
	 * already reads as stopped, so removeAll would leave its destinations and consumers in place.
	 */
	public void stopServer() throws Exception {
		MessageMgr.instance().stop();
		ServiceManager.instance().removeAll();
	}
}
