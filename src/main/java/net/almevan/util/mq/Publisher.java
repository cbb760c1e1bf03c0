/*
 * Publishes serializable objects with string-keyed properties to one JMS topic named through JNDI.
 * setUp must run before publish: it looks up the topic, opens a session on the connection shared
 * through PublisherConnection and creates the publisher. Any failure in setUp, publish or commit
 * closes the session and publisher and throws SystemException. After that, setUp has to be called
 * again.
 */
package net.almevan.util.mq;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.almevan.SystemException;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

import org.exolab.jms.persistence.PersistenceException;

public class Publisher
{

	private Log log = null;

	private String topicName;

	private boolean transacted = false;

	private Topic publisherTopic;

	private TopicSession publisherSession;

	private TopicPublisher publisher;

	/**
	 * True only between a successful setUp and the next close, which makes repeated setUp calls
	 * no-ops.
	 */
	private boolean _ready = false;

	public Publisher(String topicName)
	{
		this.topicName = topicName;
	}

	public void setUp() throws SystemException
	{
		if (_ready) {
			return;
		}
		try {
			if (publisherTopic == null) {
				publisherTopic = (Topic) Admin.getInstance().createInitialContext().lookup(topicName);
			}
			// The connection is the process-wide one from PublisherConnection. Only the session
			// and publisher belong to this object.
			TopicConnection publisherConnection = PublisherConnection.getInstance().getConnection();
			// create a Session, giving it transacted and acknowledgement modes
			int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
			publisherSession = publisherConnection.createTopicSession(transacted, acknowledgeMode);
			publisher = publisherSession.createPublisher(publisherTopic);

			_ready = true;
		} catch (Exception e) {
			if (log != null) {
				log.debug("", e);
			}
			close();
			throw new SystemException("Failed to setup JMS publisher");
		}
	}

	public void publish(Serializable message, Map messageProps) throws SystemException
	{
		int retries = 0;
		while (true) {
			try {
				ObjectMessage objMessage = publisherSession.createObjectMessage();
				objMessage.setObject(message);

				// Every key must be a String or the cast throws. A null map also throws, and both
				// count as non-persistence failures below.
				for (Iterator i = messageProps.entrySet().iterator(); i.hasNext();) {
					Map.Entry prop = (Map.Entry) i.next();
					String propName = (String) prop.getKey();
					Object propValue = prop.getValue();
					objMessage.setObjectProperty(propName, propValue);
				}

				publisher.publish(objMessage, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
				break;
			} catch (Exception e) {
				// Only PersistenceException is retried. Over the first three failures retries goes
				// 0→1→2→3, and each is logged and followed by a 5 s pause. A fourth failure closes
				// and throws, so there are at most four publish attempts.
				if (e instanceof PersistenceException) {
					// TODO: remove the parameters from constants
					if (retries++ < 3) {
						if (log != null) {
							log.warn("Faild to publish event (retry " + retries + " out of 3) : " + e.getMessage());
						}
						Utils.pause(5 * 1000); // pause 5 seconds
					} else {
						// close the connection
						close();
						throw new SystemException("Failed to publish to JMS topic");
					}
				} else {
					// close the connection
					close();
					throw new SystemException("Failed to publish to JMS topic");
				}
			}
		}
	}

	public void commit() throws SystemException
	{
		try {
			if (transacted) {
				publisherSession.commit();
			}
		} catch (Exception e) {
			// close the connection
			close();
			throw new SystemException();
		}
	}

	public void close()
	{
		close(false);
	}

	/**
	 * Each step sits in its own try so one failing close doesn't skip the rest. With disconnect
	 * true the shared connection is closed too, and the next PublisherConnection.getInstance opens
	 * a new one.
	 */
	public void close(boolean disconnect) {
		try {
			publisher.close();
		} catch (Exception e) {
		}
		try {
			publisherSession.close();
		} catch (Exception e) {
		}
		if (disconnect) {
			try {
				PublisherConnection.getInstance().close();
			} catch (Exception e) {
			}
		}

		publisher = null;
		publisherSession = null;
		publisherTopic = null;

		_ready = false;
	}

	public boolean isTransacted()
	{
		return transacted;
	}

	public void setTransacted(boolean transactedDest)
	{
		this.transacted = transactedDest;
	}

	public String getTopicName()
	{
		return topicName;
	}

	public void setLog(Log log)
	{
		this.log = log;
	}
}
