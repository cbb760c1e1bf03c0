package net.almevan.frp.engine.tcp.server;

/**
 *
 * Objects that implement this interface will be notified when session is about to close
 * (client disconnects or disconnected on other side)
 *
 */
public interface SessionClosable {

    public void engineTcpSessionClosed() throws Throwable;

}
;
