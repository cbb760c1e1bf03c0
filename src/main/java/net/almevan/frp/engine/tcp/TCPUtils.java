/*
 * Applies shared socket options from the global configuration. Both public methods first try to
 * enlarge send and receive buffers, then set a read timeout and disable Nagle's algorithm. Client
 * sockets use the response timeout and server sockets use the session inactivity timeout.
 */
package net.almevan.frp.engine.tcp;

import java.net.Socket;
import java.net.SocketException;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.log.Log;

public class TCPUtils {

    static Log log = Log.getLogFor(TCPUtils.class);

    public static void prepareClientSocket(Socket socket) {

        prepareSocket(socket);

        FRPGlobals globals = FRPGlobals.getInstance();
        try {
            // A failure here is logged as a warning and the socket is used as is.
            socket.setSoTimeout(globals.getTcpResponseTimeout());
            socket.setTcpNoDelay(true);
        } catch (SocketException se) {
            log.warn("Failed to set socket timeout & no_delay options");
        }
    }

    public static void prepareServerSocket(Socket socket) {

        prepareSocket(socket);

        FRPGlobals globals = FRPGlobals.getInstance();
        try {
            socket.setSoTimeout(globals.getTcpSessionInactivityTimeout());
            socket.setTcpNoDelay(true);
        } catch (SocketException se) {
            log.warn("Failed to set socket timeout & no_delay options");
        }
    }

    private static void prepareSocket(Socket socket) {

        // enlarge TCP buffers up to the configured size

        try {

            FRPGlobals globals = FRPGlobals.getInstance();

            int sendBufferSize = socket.getSendBufferSize();
            int receiveBufferSize = socket.getReceiveBufferSize();

            // Buffers are only ever enlarged, never shrunk: with a current size of 65536, a
            // configured 131072 is applied while a configured 32768 is ignored. A value of 0 or
            // less disables the override.
            if (globals.getTcpBufferSize() > 0) {

                if (globals.getTcpBufferSize() > sendBufferSize) {
                    socket.setSendBufferSize(globals.getTcpBufferSize());
                }

                if (globals.getTcpBufferSize() > receiveBufferSize) {
                    socket.setReceiveBufferSize(globals.getTcpBufferSize());
                }

            }

        } catch (Exception e) {
            log.warn("TCP Buffer override unsupported");
        }

        // test for override unsupported

        try {
            // Reads both sizes again, and the only outcome is a warning if reading them throws.
            socket.getSendBufferSize();
            socket.getReceiveBufferSize();
        } catch (SocketException e1) {
            log.warn("TCP Buffer override unsupported");
        }

    }
}
