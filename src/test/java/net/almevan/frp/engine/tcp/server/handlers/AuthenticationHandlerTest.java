/*
 * Starts a node and uses PingFrpEngine to check that the node answers a client with its greeting.
 * It then opens a TCP connection with the node password, which must connect, and one with a wrong
 * password, which must throw AuthenticationException.
 */
package net.almevan.frp.engine.tcp.server.handlers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.exception.AuthenticationException;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.misc.PingFrpEngine;
import net.almevan.security.PasswordService;

import org.junit.Test;

/** A node greets every client and lets in only those that send its node password. */
public class AuthenticationHandlerTest {

    @Test
    public void nodeGreetsAndAcceptsOnlyItsPassword() throws Exception {
        AddressPort[] node = NodeModel.startNode();
        String ip = node[0].ip_address;
        int port = node[0].port;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // frping reports on System.out, so its output is captured here, and stdout is restored in
        // finally even if the ping throws.
        System.setOut(new PrintStream(out, true));
        try {
            PingFrpEngine.frping(ip, port, null);
        } finally {
            System.setOut(stdout);
        }
        // The greeting line must be followed directly by frping's own line, built from the ip and
        // port of node[0].
        assertTrue(out.toString(), out.toString().contains("FRP Node Ready\nfrping " + ip + ':' + port + " successfull"));

        PasswordService passwords = PasswordService.getInstance();
        TCPConnection connection = new TCPConnection(node, passwords.encrypt(NodeModel.PASSWORD), true);
        assertTrue(connection.isConnected());
        connection.close();
        try {
            new TCPConnection(node, passwords.encrypt("wrong"), true);
            // Reached only if the wrong password connected; the expected AuthenticationException
            // skips it.
            fail("a wrong node password was let in");
        } catch (AuthenticationException expected) {
        }
    }
}
