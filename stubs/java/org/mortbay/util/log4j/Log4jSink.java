/*
 * Stand-in for Jetty's org.mortbay.util.log4j.Log4jSink (in no served jar; the served Jetty
 * 4.2.24 has only the LogSink interface): a LogSink that hands Jetty's log lines to log4j, with
 * only the members LogSink requires and the project calls.
 */
package org.mortbay.util.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mortbay.util.Frame;
import org.mortbay.util.LogSink;

/**
 * Logs to the log4j category "org.mortbay": Jetty's DEBUG tag as debug, EVENT as info, WARN as
 * warn, ASSERT and FAIL as error.
 */
public class Log4jSink implements LogSink {

    private static final Logger logger = Logger.getLogger("org.mortbay");

    private String options;
    private boolean started;

    public void setOptions(String options) {
        this.options = options;
    }

    public String getOptions() {
        return options;
    }

    public void log(String tag, Object msg, Frame frame, long time) {
        Level level;
        if (org.mortbay.util.Log.DEBUG.equals(tag)) {
            level = Level.DEBUG;
        } else if (org.mortbay.util.Log.WARN.equals(tag)) {
            level = Level.WARN;
        } else if (org.mortbay.util.Log.ASSERT.equals(tag) || org.mortbay.util.Log.FAIL.equals(tag)) {
            level = Level.ERROR;
        } else {
            level = Level.INFO;
        }
        if (msg instanceof Throwable) {
            logger.log(level, msg.toString(), (Throwable) msg);
        } else {
            logger.log(level, String.valueOf(msg));
        }
    }

    public void log(String formattedLog) {
        logger.info(formattedLog);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
