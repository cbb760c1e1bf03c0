/*
 * Serves one client connection on its own thread. The constructor generates a random session key,
 * in byte and hex form, with the algorithm and size taken from FRPGlobals. run wraps the socket in
 * buffered streams and runs AuthenticationHandler. Only if the authenticated flag is then set does
 * it read action lines, mapping each action name to a handler class that is created by reflection
 * and cached per session. Handlers get the session and a cleared result map, and use its streams,
 * key, attributes and shared buffer. close notifies any SessionClosable attributes before it shuts
 * the socket.
 */
package net.almevan.frp.engine.tcp.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.net.Socket;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.replication.SessionBuffer;
import net.almevan.frp.engine.tcp.TCPUtils;
import net.almevan.frp.engine.tcp.server.handlers.AuthenticationHandler;
import net.almevan.frp.engine.tcp.server.handlers.Handler;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class Session extends Thread implements SessionBuffer {

    /**
     * Derived lazily from the session key bytes by getEncryptionKey.
     */
    private Key _encryption_key  = null;
    private String _context      = null;

    /**
     * Hex form of the generated key, the form TCPConnection reads as a line and converts back with
     * hex_to_bytes.
     */
    private String _session_key; 
    private byte[] _session_key_bytes = null;
    
    private byte[] _txBuffer;
    /**
     * Per-session attributes that handlers store; close notifies each value that implements
     * SessionClosable.
     */
    private Map _session_cache = new HashMap();

    Log log = Log.getLogFor(this.getClass());

    /**
     * Length of the action prefix, used to cut the action name out of each line.
     */
    private static int ACTION_PREFIX_LENGTH = "net.almevan.s2s.action=".length(); 
    private int MAX_ACTION_LENGTH = 100;
    
    private DataInputStream _in_stream;
    private DataOutputStream _out_stream;
    private boolean _authenticated = false;
    private Socket _socket;
    private Map _action_cache = new HashMap();


    /**
     * If the algorithm is unsupported, the error is logged and the key fields stay null; the
     * thread can still be started.
     */
    public Session(Socket socket) {
        _socket = socket;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(FRPGlobals.getInstance().getCryptAlgo());
            kgen.init(FRPGlobals.getInstance().getCryptKeySize());
            SecretKey skey = kgen.generateKey();
            _session_key_bytes = skey.getEncoded();
            _session_key = Utils.bytes_to_hex(_session_key_bytes);
        }
        catch (NoSuchAlgorithmException e) {
            log.fatal("Crypto algorithm not supported: " + FRPGlobals.getInstance().getCryptAlgo());
        }
        
    }


    public void run() {

        Handler handler;


        try {
            
            TCPUtils.prepareServerSocket(_socket);

            _in_stream = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
            _out_stream = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));

            handler = new AuthenticationHandler();
            handler.action(this,null);
            // Failed authentication closes the connection and returns without reading any action.
            if (!_authenticated) {
                log.debug("Client connection invalid");
                close();
                if (_context != null ) log.removeContext();
                return;
            }
            
            // A single result map is reused and cleared before each handler runs.
            Map result = new HashMap();
            // Ends when _authenticated is cleared, when no handler is found (end of stream or a
            // non-action line), or on a read timeout.
            while (_authenticated) {
                try {
                    handler = getNextActionHandler();
                    if (handler != null) {
                        result.clear();
                        handler.action(this,result);
                    }
                    else {
                        return;
                    }
                }
                catch (UTFDataFormatException udfe) {
                    log.warn("Replication protocol error");
                    Utils.dissolve(_in_stream);
                }
                catch (InterruptedIOException iie) {
                    // client timed out , nothing damages here
                    return;
                }
            }
        }
        catch (Throwable e) {
             log.debug("",e);
        }
        finally {
            close();
            log.removeContext();
        }

    }

    /**
     * The line is read with a limit of MAX_ACTION_LENGTH. For example, the prefix followed by
     * "RPC" yields action "RPC" and loads handlers.RPCHandler once, after which _action_cache
     * reuses it. An unknown action throws out of the loop and ends the session.
     */
    private Handler getNextActionHandler() throws Exception {

        final String line = Utils.getNextLine(_in_stream, MAX_ACTION_LENGTH);
        if (line == null) return null;
        if (!line.startsWith("net.almevan.s2s.action=")) return null;
        String action = line.substring(ACTION_PREFIX_LENGTH);
        
        Handler handler = (Handler) _action_cache.get(action);
        if (handler == null) {
            handler = (Handler) Class.forName("net.almevan.frp.engine.tcp.server.handlers." + action + "Handler").newInstance();
            _action_cache.put(action, handler);
        }
        return handler;
    }


    /**
     * Clearing _authenticated first stops the run loop. Errors from SessionClosable callbacks are
     * swallowed. A failure while shutting the streams skips the remaining steps silently, but the
     * transfer buffer is still released.
     */
    private void close() {
        
        _authenticated = false;
        
        try {
            Iterator i = _session_cache.entrySet().iterator();
            while (i.hasNext()) {
                Object cached = ((Map.Entry) i.next()).getValue();
                if (cached instanceof SessionClosable) {
                    SessionClosable closable = (SessionClosable) cached;
                    closable.engineTcpSessionClosed();
                }
                cached = null;
            }
            
        }
        catch (Throwable t) {}
        finally {
            _session_cache = null;
        }
        

        try {
            _in_stream.close();
            _out_stream.flush();
            _out_stream.close();
            _socket.shutdownInput();
            _socket.shutdownOutput();
            _socket.close();
            _socket        = null;
            _in_stream     = null;
            _out_stream    = null;
        }
        catch (Throwable t) {}
        finally {
            _txBuffer      = null;
        }
    }


    public DataInputStream getIn_stream() {
        return _in_stream;
    }

    public DataOutputStream getOut_stream() {
        return _out_stream;
    }

    public boolean isAuthenticated() {
        return _authenticated;
    }

    public void setAuthenticated(boolean b) {
        _authenticated = b;
    }

    private void setIn_stream(DataInputStream stream) {
        _in_stream = stream;
    }

    private void setOut_stream(DataOutputStream stream) {
        _out_stream = stream;
    }

    public String getKey() {
        return _session_key;
    }


    public byte[] getKeyBytes() {
        return  _session_key_bytes;
    }

    
    public Object getSessionAttribute(String key) {
       return _session_cache.get(key);   
    }

    public synchronized void setSessionAttribute(String key, Object obj) {
        _session_cache.put(key, obj);
    }
    
    public Log getLog() {
        return log;
    }

    /**
     * Pushes the context onto the log; run removes it when the session ends.
     */
    public void setContext(String context){
        _context = context;
        log.pushContext(_context);
    }
    
    public Key getEncryptionKey() {
        if (_encryption_key == null) {
            _encryption_key = Utils.getEncryptionKey(_session_key_bytes);
        } 
        return _encryption_key;
    }

    /**
     * Returns an empty string once close has cleared the socket.
     */
    public String getRemoteIP() {
        if (_socket != null) {
            return _socket.getInetAddress().getHostAddress();
        }
        return "";
    }
    
    /**
     * Returns the shared buffer, which may be longer than sz and still hold earlier data. For
     * example, getBuffer(1024) followed by getBuffer(512) returns the same 1024-byte array, while
     * getBuffer(2048) allocates a new one.
     */
    public byte[] getBuffer(int sz) {
        if (_txBuffer == null || _txBuffer.length < sz) _txBuffer = new byte[sz];
        return _txBuffer;
    }
    
    /**
     * On turns TCP_NODELAY off, as TCPConnection.setStreamingMode does; failures are ignored.
     */
    public void setStreamingMode(boolean on) {
        
        try {
            _socket.setTcpNoDelay(!on);
        }
        catch (Throwable e) {}
    }
    

}
;
