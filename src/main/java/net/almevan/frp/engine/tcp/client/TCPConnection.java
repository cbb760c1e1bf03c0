/*
 * Opens a client socket to one of several endpoints, authenticates it, and exposes the buffered
 * streams that RPCDriver and other protocols write on. reconnect closes any old socket, waits two
 * seconds and calls connect. connect tries the last endpoint that worked, then scans the array in
 * reverse. After the TCP connect it expects the server's welcome line, reads a hex key, and sends
 * back the password encrypted with that key plus the endpoint. It then requires the OK reply. Key
 * material belongs to one connection and close clears it.
 */
package net.almevan.frp.engine.tcp.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.Key;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.exception.AuthenticationException;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.TCPUtils;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class TCPConnection {
    
    private Log log = Log.getLogFor(this.getClass());
      
    private AddressPort[] _address_port_array;
    /**
     * The endpoint of the last successful connect; connect tries it before scanning the array
     * again.
     */
    private AddressPort _address_port         = null;
    /**
     * Kept as given, or "" when null, and re-encrypted with each new per-connection key.
     */
    private String encrypted_password; 
    private Socket            socket          = null;
    private DataInputStream   in_stream       = null;
    private DataOutputStream  out_stream      = null;
    /**
     * The key arrives from the server as a hex line; the byte form encrypts the password, and key
     * is derived from it lazily.
     */
    private String _encryption_key;
    private byte[] _encryption_key_bytes;
    Key key = null;

    /**
     * With do_connect false no socket is opened, and isConnected returns false until reconnect
     * succeeds.
     */
    public TCPConnection(AddressPort[] address_port_array  , String encrypted_password, boolean do_connect) throws Exception {
        _address_port_array  = address_port_array;
        this.encrypted_password = (encrypted_password == null) ? "" : encrypted_password; 

        if (do_connect) reconnect();
    }
    
    
    /**
     * False when there is no socket, when it is closed, or when the check throws.
     */
    public boolean isConnected() {
        if (socket == null) return false;
        try {
            return (socket.isClosed()) ? false : socket.isConnected();
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * close runs first so the old socket and key are released before dialing. On any failure the
     * connection is closed again so no half-opened socket stays behind, and the exception is
     * rethrown.
     */
    public void reconnect() throws Exception {
        try {
            close();
            Utils.pause(2000);
            
            log.debug("Opening TCP connection");
            connect();
            log.debug("Opened TCP connection");
        }
        catch (Exception e) {
            log.error("TCP/IP connection could not be established " + e.toString());
            close();
            throw e;
        }
    }
    
    
    private void connect() throws UnknownHostException, IOException, AuthenticationException {
        
        boolean connected = false;
        
        // try to connect to last used address and port
        if (_address_port != null) {
            try {
                socket = new Socket();
                SocketAddress endpoint = new InetSocketAddress(_address_port.ip_address, _address_port.port);
                socket.connect(endpoint, FRPGlobals.getInstance().getTcpConenctTimeout());
                connected = true;
            }
            catch (Exception e2) {} // fail sylently here
        }
        
        // failed to connect to lust used address and port , try to connect to list of address and ports
        boolean skip_local = true;
        if (!connected) {
            for (int i = 0; i < _address_port_array.length; i++) {
                // Walks the array back to front: with three entries, i = 0, 1, 2 gives k = 2, 1,
                // 0, so the last entry is tried first.
                int k=_address_port_array.length-i-1; // in reverse order
                try {
                    if (skip_local && _address_port_array[k].isLocal()) continue;
                    // A fresh Socket for every attempt, so a failed connect never leaves this loop
                    // holding the earlier socket.
                    socket = new Socket();
                    SocketAddress endpoint = new InetSocketAddress(_address_port_array[k].ip_address, _address_port_array[k].port);
                    socket.connect(endpoint, FRPGlobals.getInstance().getTcpConenctTimeout());
                    // Remembered for the next reconnect and used in the handshake lines below.
                    _address_port = _address_port_array[k];
                    connected = true;
                    break;
                }
                catch (Exception e2) {
                    String msg = "Failure while trying conenct to " + _address_port_array[k].ip_address + ":" + _address_port_array[k].port + " , reason: " + e2.getMessage();
                    log.warn(msg);
                }
            }
        }
        
        
        // Reached when the remembered endpoint and every scanned entry failed.
        if (!connected) throw new IOException("TCP/IP connection failed");
        TCPUtils.prepareClientSocket(socket);
        
        in_stream  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out_stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        
        // The first line must equal the configured welcome message, or the socket is closed and
        // UnknownHostException names the endpoint.
        String line = Utils.getNextLine(in_stream, 200);
        FRPGlobals globals  = FRPGlobals.getInstance();
        if (!globals.getFrpWelcomeMesg().equals(line)) {
            close();
            throw new UnknownHostException("The server at " +_address_port.ip_address + ':' + _address_port.port + " could not be reached");
        }
        
        //  get unique encryption key from server and encrypt the password with it
        _encryption_key =  Utils.getNextLine(in_stream, 4000);
        _encryption_key_bytes = Utils.hex_to_bytes(_encryption_key);
        
        
        // The password is encrypted with this connection's key, so the value sent differs for each
        // connection. The endpoint line follows it.
        String enc_encrypted_password = Utils.encryptString(encrypted_password, _encryption_key_bytes);
        Utils.writeLine(out_stream, enc_encrypted_password);
        Utils.writeLine(out_stream, _address_port.ip_address + ':' + _address_port.port);
        
        // Any reply other than the configured OK text closes the socket and fails with
        // AuthenticationException.
        line = Utils.getNextLine(in_stream, 20);
        if (!globals.getOk().equals(line)) {
            close();
            throw new AuthenticationException("Authentication failed");
        }
        
    }
    
    /**
     * Clears the socket, the streams and all key material. Any throwable, including one from a
     * null socket, is swallowed.
     */
    public void close() {

        try {
            log.debug("TCPConnection closed");
            socket.close();
            socket            = null;
            in_stream         = null;
            out_stream        = null;
            key               = null;
            _encryption_key         = null;
            _encryption_key_bytes   = null;
        }
        catch (Throwable t) {}
    }
    

    public AddressPort getAddressPort() {return _address_port;}
    public DataInputStream getIn_stream() {return in_stream;}
    public DataOutputStream getOut_stream() {return out_stream;}
    public void setIn_stream(DataInputStream stream) {in_stream = stream;}
    public void setOut_stream(DataOutputStream stream) {out_stream = stream;}
    /**
     * Built on first use from the current connection's key bytes and cached until close resets it.
     */
    public Key getEncryption_key() {
        if (key == null) key =  Utils.getEncryptionKey(_encryption_key_bytes);
        return key;
    }
    
    /**
     * Streaming mode on turns TCP_NODELAY off, so small writes can be coalesced; off sends them
     * without delay.
     */
    public void setStreamingMode(boolean on) {
        
        try {
            socket.setTcpNoDelay(!on);
        }
        catch (Throwable e) {}
    }
    
    public void setTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout);
        }
        catch (Throwable e) {}
    }

    /**
     * -1 when there is no socket or the query fails.
     */
    public int getTimeout() {
        try {
            return socket.getSoTimeout();
        }
        catch (Throwable e) {
            return -1;
        }
    }
    
    public Socket getSocket() {return socket;}
    
}
;
