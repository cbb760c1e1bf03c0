/*
 * Accepts TCP connections on one IPv4 address and port and starts a new Session thread for each
 * accepted socket. startListening resolves the host and registers the listener in the FRPRuntime
 * cache under a listen key, so a live listener for the same address blocks a second one. run loops
 * with an accept timeout so it can poll the engine's stop flag. On leaving the loop or on an error
 * it unregisters and closes the server socket. interrupt closes the server socket to break a
 * blocked accept.
 */
package net.almevan.frp.engine.tcp.server;

import java.io.InterruptedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class Listener extends Thread {
    
    Log log = Log.getLogFor(this.getClass());

    private int port;
    private String ip_address = null;
    private ServerSocket _server = null;
    

    // empty constructor not allowed
    public Listener(String ip_address, int port) {
        // A null address becomes the wildcard address, so every local interface is bound.
        if (ip_address == null) ip_address = "0.0.0.0";
        this.ip_address = ip_address;
        this.port = port;
        setName("Listener " + ip_address + ":" + port);
    }

    public synchronized static boolean startListening(String ip_address, int port){

        
        // resolve host
        try {
            InetAddress inet_address = InetAddress.getByName(ip_address);
            ip_address = inet_address.getHostAddress();
        }
        catch (UnknownHostException e) {}
        
        
        String key = "listen://" + ip_address + ':' + port;
        // make sure only one listener was started per port
        Listener listener = (Listener) FRPRuntime.getCache(key, false);
        // An entry whose thread has died is replaced by a new listener.
        if (listener != null && listener.isAlive()) return false;

        listener = new Listener(ip_address, port); 
        FRPRuntime.putCache(key, listener);
        listener.start();
        return true;
        
    }
    
    public void run() {

        try {
        
            FRPGlobals globals = FRPGlobals.getInstance();
            InetAddress inet_address = InetAddress.getByName(ip_address);
            
            // For an IPv6 address run returns here, before stopListener, so the entry stays cached
            // until a later startListening finds the thread dead and replaces it.
            if (inet_address instanceof Inet6Address) return;
            _server = new ServerSocket(port, globals.getTcpListenerBacklog(), inet_address);
            // The accept timeout makes accept throw InterruptedIOException periodically, so the
            // stop flag is rechecked even when no client connects.
            _server.setSoTimeout(globals.getTcpListenerTimeout());
            
            log.info("Listening on replication port " + ip_address + ':' + port);
    
            while (!FRPRuntime.isStopRequestPending()) {
                try {
                    Socket socket = _server.accept();
                    // Each client gets its own Session thread, which the listener does not keep
                    // track of.
                    Session session = new Session(socket);
                    session.setPriority(Thread.NORM_PRIORITY);
                    session.start();
                }
                catch (InterruptedIOException iie) {
                    // timeout , do nothing
                }
                if (FRPRuntime.isStopRequestPending()) {
                    log.info("Stopping listner due to to Engine pending stop request");
                    break;
                }
                
                // Pauses one second after every accept or timeout before accepting again.
                Utils.pause(1000);
            }
            
        }
        catch (Throwable t) {
            log.debug("",t);
            log.error("Stopping listner due error: " + t.getMessage());
        }

        stopListener();
    }
    
    private void stopListener() {
        
        // Rebuilds the key from the resolved address and port, the same way startListening does.
        String key = "listen://" + ip_address + ':' + port;
        FRPRuntime.getCache(key, true);
        if (_server != null) closeServer(_server);
        
        log.debug("Stopped " + key);

    }
    
    private void closeServer(ServerSocket server) {
        try {
            log.debug("Stopping socket" + getName());
            server.close();
        }
        catch (Throwable e) {log.debug("Error stopping " + getName(), e);}
    }
    
    /**
     * Closing the server socket makes a blocked accept throw, so run reaches stopListener without
     * waiting for the timeout.
     */
    public void interrupt() {
        log.debug("Interrupting " + getName() + " Stop requested: " + FRPRuntime.isStopRequestPending());
        closeServer(_server);
        super.interrupt();
    }
    
}
;
