/*
 * Declares the messaging admin operations: JNDI context, connection factories, queues, topics,
 * message counts and server stop. The static getInstance and destroy hand out one shared
 * implementation, and both delegate to OpenJMSAdmin.
 */
package net.almevan.util.mq;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Admin.java - OpenJMS specific.
 */
public abstract class Admin
{
	public abstract InitialContext createInitialContext() throws NamingException;

	public abstract void createQueueConnectionFactory(String name);

	public abstract void createTopicConnectionFactory(String name);

	public abstract void createQueue(String name);

	public abstract void createTopic(String name) throws Exception;

	public abstract void deleteQueue(String name);

	public abstract void deleteTopic(String name);

	public abstract void deleteQueueConnectionFactory(String name);

	public abstract void deleteTopicConnectionFactory(String name);

	public abstract int getTopicMessageCount(String topicName, String subscriberName) throws Exception;

	public abstract void stopServer() throws Exception;

	// singleton implementation
	public static Admin getInstance()
	{
		// Returns the same OpenJMSAdmin until destroy() runs. The next call after that builds a
		// new one with a fresh context and admin connection.
		Admin ai = OpenJMSAdmin.getInstance();

		return ai;
	}

	public static void destroy()
	{
		OpenJMSAdmin.destoryInstance();
	}
}
