/*
 * Receives objects from one JMS topic through a durable or plain subscriber on the connection
 * shared through SubscriberConnection. setUp builds the session and subscriber, optionally
 * draining pending messages. receiveNoWait then polls without blocking, and commit or rollack
 * finish a transacted batch. Any failure closes the session and subscriber and throws
 * SystemException, so setUp must run again before the next read.
 */
package net.almevan.util.mq;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.almevan.SystemException;
import net.almevan.frp.engine.EmbeddedJMSService;
import net.almevan.log.Log;

import org.exolab.jms.persistence.PersistenceException;

public class Subscriber
{

	private Log log = null;

	private boolean _ready = false;

	private String topicName;

	private String subscriberId;

	private boolean transacted = false;

	private boolean durable = false;

	/**
	 * A null selector lets every message through. Set it before setUp, which passes it to the
	 * subscriber.
	 */
	private String selector = null;

	private Topic subscriberTopic;

	private TopicSubscriber subscriber;

	private TopicSession subscriberSession;

	public Subscriber(String topicName, String subscriberId)
	{
		this.topicName = topicName;
		this.subscriberId = subscriberId;
	}

	public void setUp(boolean purge) throws SystemException
	{
		if (_ready) {
			return;
		}
		try {
			if (subscriberTopic == null) {
				subscriberTopic = (Topic) Admin.getInstance().createInitialContext().lookup(topicName);
			}
			TopicConnection subscriberConnection = SubscriberConnection.getInstance().getConnection();
			// create a Session, giving it transacted and acknowledgement modes
			int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

			// Each old close sits in its own try, so a failure on the subscriber still lets the
			// session close.
			if (subscriberSession != null) {
				try {
					subscriber.close();
				} catch (Exception e) {
				}
				try {
					subscriberSession.close();
				} catch (Exception e) {
				}
			}

			subscriberSession = subscriberConnection.createTopicSession(transacted, acknowledgeMode);
			
			// make sure no previous durable subscriber with the same name exists
			try {
				// Removing any existing durable subscription with this id makes the one created
				// below start empty. The call runs whatever durable is, and its failure, as when
				// none exists, is ignored.
				subscriberSession.unsubscribe(subscriberId);
			} catch (Exception e) {
			}

			if (durable) {
				subscriber = subscriberSession.createDurableSubscriber(subscriberTopic, subscriberId, selector, false);
			} else {
				subscriber = subscriberSession.createSubscriber(subscriberTopic, selector, false);
			}

			// Purge errors are swallowed, so a failed drain still leaves the subscriber ready.
			if (purge) {
				try {
					purge();
				} catch (Exception e) {
				}
			}

			_ready = true;

		} catch (Exception e) {
			if (log != null) {
				log.debug("", e);
			}
			close();
			throw new SystemException("Failed to setup JMS subscsriber");
		}
	}

	public List receiveNoWait() throws SystemException
	{
		return receiveNoWait(0);
	}

	/**
	 * A max of zero or less means no limit, so everything available now is returned. With max 5
	 * and 8 pending, 5 come back and 3 wait for the next call.
	 */
	public List receiveNoWait(int max) throws SystemException
	{
		ArrayList result = new ArrayList();
		while (true) {
			ObjectMessage message = null;
			try {
				// A message that isn't an ObjectMessage fails the cast and is handled like any
				// non-persistence error.
				message = (ObjectMessage) subscriber.receiveNoWait();
				if (message != null) {
					result.add(message);
					if ((max > 0) && (result.size() == max)) {
						//We got enough messages
						break;
					}
				} else {
					break;
				}
			} catch (Exception e) {
				if (log != null) {
					log.debug("", e);
				}
				// A PersistenceException after at least one message returns the partial list. With
				// nothing read yet, it closes and throws.
				if (e instanceof PersistenceException) {
					// Managed to read some part of the messages
					if (result.size() > 0) {
						if (log != null) {
							log.warn("Managed to read only part of the events : " + e.getMessage());
						}
						break;
					} else {
						close();
						throw new SystemException("Failed to read JMS topic");
					}
				} else {
					close();
					throw new SystemException("Failed to read JMS topic");
				}
			}
		}
		return result;
	}

	/**
	 * Discards every message currently available, stopping at the first empty poll.
	 */
	public void purge() throws SystemException
	{
		while (true) {
			ObjectMessage message = null;
			try {
				message = (ObjectMessage) subscriber.receiveNoWait();
				if (message != null) {
				} else {
					break;
				}
			} catch (Exception e) {
				close();
				throw new SystemException("Failed to purge JMS topic");
			}
		}
	}

	public void commit() throws SystemException
	{
		try {
			if (transacted) {
				subscriberSession.commit();
			}
		} catch (Exception e) {
			close();
			throw new SystemException();
		}
	}

	/**
	 * Like commit, a no-op unless transacted. A failure closes the session and throws.
	 */
	public void rollack() throws SystemException
	{
		try {
			if (transacted) {
				subscriberSession.rollback();
			}
		} catch (Exception e) {
			close();
			throw new SystemException();
		}
	}

	public void close()
	{
		close(false);
	}

	/**
	 * Fields are nulled and _ready cleared so the next setUp rebuilds topic, session and
	 * subscriber. With disconnect true, the shared SubscriberConnection is also closed.
	 */
	public void close(boolean disconnect) {
		try {
			subscriber.close();
		} catch (Exception e) {
		}
		try {
			subscriber.close();
		} catch (Exception e) {
		}
		try {
			subscriberSession.close();
		} catch (Exception e) {
		}
		if (disconnect) {
			try {
				SubscriberConnection.getInstance().close();
			} catch (Exception e) {
			}
		}

		subscriber = null;
		subscriberSession = null;
		subscriberTopic = null;

		_ready = false;
	}

	public String getSubscriberId()
	{
		return subscriberId;
	}

	public boolean isTransacted()
	{
		return transacted;
	}

	public void setTransacted(boolean transactedDest)
	{
		this.transacted = transactedDest;
	}

	public String getSelector() {
		return selector;
	}
	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getTopicName()
	{
		return topicName;
	}

	/**
	 * Demo loop: starts the embedded JMS service, then every 3 seconds prints whatever arrived and
	 * commits.
	 */
	public static void main(String[] args) throws Exception
	{
		EmbeddedJMSService.getInstance().run();
		Subscriber subscriber = new Subscriber("topic/topicExample", "testFileSystemEvents");
		subscriber.setUp(false);
		List msgs;
		while (true) {
			msgs = subscriber.receiveNoWait();
			if (msgs.size() != 0) {
				System.out.println("Got " + msgs.size() + " messages: ");
				System.out.println(msgs);
			}
			subscriber.commit();
			Thread.sleep(3000);
		}
	}

	public void setLog(Log log)
	{
		this.log = log;
	}
}
