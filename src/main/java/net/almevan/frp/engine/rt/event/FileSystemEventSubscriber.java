/*
 * Wraps a durable message-queue subscription to file-system change events for one job and one root
 * folder. The constructor only configures the subscriber, and `start` must be called before events
 * can be pulled. `pullEvents` turns queued object messages into `DirChangeEvent`s tagged with
 * their message IDs. `confirm` and `unconfirm` hand the subscriber's commit or rollback back to
 * the caller. `stop` closes the subscription.
 */
package net.almevan.frp.engine.rt.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import net.almevan.SystemException;
import net.almevan.frp.engine.EmbeddedJMSService;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRealTimeRuntime;
import net.almevan.log.Log;
import net.almevan.util.Platform;
import net.almevan.util.io.DirChangeEvent;
import net.almevan.util.io.ProcFSChangeReader;
import net.almevan.util.mq.Admin;
import net.almevan.util.mq.Subscriber;

public class FileSystemEventSubscriber {

    /**
     * Topic shared by every instance; separate jobs and folders are told apart only by subscriber
     * ID and selector.
     */
    public static final String TOPIC_NAME = "topic1";

    private Log log = Log.getLogFor(getClass());

    private String rootDir;

    private String jobID;

    private Subscriber subscriber;

    public FileSystemEventSubscriber(String jobID, String rootDir) {

        this.rootDir = rootDir;
        this.jobID = jobID;

        // Subscriber identity combines job and folder, e.g. job "j1" on "/data" gives "j1_/data".
        String subscriberID = jobID + "_" + rootDir;

        this.subscriber = new Subscriber(TOPIC_NAME, subscriberID);
        this.subscriber.setLog(this.log);

        // Single quotes are doubled so the folder fits inside a quoted selector literal; "/it's"
        // becomes "rootDir = '/it''s'". Only messages whose rootDir property equals the folder are
        // delivered.
        String selector = "rootDir = '" + rootDir.replaceAll("'", "''") + "'";

        this.subscriber.setSelector(selector);

    }

    /**
     * A SystemException from setup marks the real-time runtime as failed before being rethrown; an
     * IOException passes through without that flag.
     */
    public void start(boolean purge) throws SystemException, IOException {
        try {

            this.subscriber.setUp(purge);
        } catch (SystemException syse) {
            FRPRealTimeRuntime.realtimeRuntimeError(true);
            throw syse;
        }

    }

    /**
     * Any failure of the admin query, including a runtime exception, is logged at debug level and
     * replaced by a SystemException with a fixed message.
     */
    public int getEventsCount() throws SystemException {
        try {
            int count = Admin.getInstance().getTopicMessageCount(this.subscriber.getTopicName(),
                    this.subscriber.getSubscriberId());
            return count;
        } catch (Exception e) {
            this.log.debug("", e);
        }
        throw new SystemException("Failed to check events count");
    }

    /**
     * Receives without blocking, capped by the configured maximum events per replication, and
     * returns an empty list when nothing is queued.
     */
    public List pullEvents() throws SystemException {

        List messages;

        try {
            messages = this.subscriber.receiveNoWait(FRPGlobals.getInstance().getRealtimeMaxEventsPerReplication());
        } catch (Exception e) {

            // On a receive failure the subscriber is set up again without purging, then read once
            // more through the no-argument receive; an exception from this second attempt
            // propagates.
            this.subscriber.setUp(false);

            messages = this.subscriber.receiveNoWait();
        }

        List events = new ArrayList(messages.size());

        try {
            for (int i = 0; i < messages.size(); i++) {
                ObjectMessage message = (ObjectMessage) messages.get(i);
                DirChangeEvent event = (DirChangeEvent) message.getObject();
                String messageID = message.getJMSMessageID();
                // The message ID becomes the event's ID, which later ordering and tracing rely on.
                event.setEventID(messageID);
                events.add(event);
            }
        } catch (JMSException jmse) {
            throw new SystemException("Failed to process JMS ObjectMessge: " + jmse.getMessage());
        }

        // Per-event debug logging only happens when real-time event tracing is enabled.
        if (!FRPGlobals.getInstance().getRealtimeTraceEvents()) {
            return events;
        }

        if (events.size() > 0) {
            this.log.debug("Received " + events.size() + " events: ");
        }
        for (int i = 0; i < events.size(); i++) {
            this.log.debug("Event#" + (i + 1) + ": " + events.get(i));
        }

        return events;
    }

    /**
     * Delegates to the subscriber's commit after a batch has been handled.
     */
    public void confirm() throws SystemException {
        this.subscriber.commit();
    }

    /**
     * Delegates to the subscriber's `rollack`, the counterpart of `confirm`.
     */
    public void unconfirm() throws SystemException {
        this.subscriber.rollack();
    }

    public void stop() throws SystemException {
        this.log.debug("Cancelling events subscription for <" + this.jobID + ", path=" + this.rootDir + "> ...");
        this.subscriber.close();
    }

    public String getRootDir() {
        return this.rootDir;
    }

    public String getJobID() {
        return this.jobID;
    }

    /**
     * Manual test loop that never exits: it starts the embedded broker, the publisher and this
     * subscriber for one folder, then pulls, prints and confirms every 3 seconds.
     */
    public static void main(String[] args) throws Exception {

        String jobId = "job_19191919";
        String rootDir = args.length > 0 ? args[0] : "c:\\test\\source";

        // what FileSystemEventPublisher's main starts, for this one folder
        EmbeddedJMSService.getInstance().run();
        // The change reader is only started on non-Windows platforms.
        if (!Platform.isWindows())
            ProcFSChangeReader.getInstance().start();
        new FileSystemEventPublisher(jobId, rootDir).start();
        FileSystemEventSubscriber subscriber = new FileSystemEventSubscriber(jobId, rootDir);
        subscriber.start(false);

        while (true) {
            List events = subscriber.pullEvents();
            if (events.size() != 0) {
                System.out.println("Got " + events.size() + " file system events: ");
            }
            for (int i = 0; i < events.size(); i++) {
                System.out.println(events.get(i));
            }
            subscriber.confirm();
            Thread.sleep(3000);
        }

    }

    public String toString() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("FileSystemEventSubscriber[");
        buffer.append("jobID = ").append(this.jobID);
        buffer.append(", rootDir = ").append(this.rootDir);
        buffer.append("]");

        return buffer.toString();

    }

}
