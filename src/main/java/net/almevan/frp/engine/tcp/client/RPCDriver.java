/*
 * Runs a request/response call over a TCPConnection: it writes an action line, the method name and
 * a begin marker, then the parameter map as a Java-serialized object. It reads back a serialized
 * result map, answering any keep-alive pings first. The four-argument overload can set a temporary
 * socket read timeout and, if asked, reconnects once after an IOException and repeats the call.
 * The two-argument overload does the exchange itself, and close drops the shared connection.
 */
package net.almevan.frp.engine.tcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import net.almevan.frp.engine.exception.RPCException;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.server.handlers.RPCHandler;
import net.almevan.frp.engine.utils.Utils;

public class RPCDriver {
    
    TCPConnection _tcp_connection      = null;
    private static final int RPC_CALL_RETRIES = 2;
    
    public RPCDriver(TCPConnection tcp_connection) {
        _tcp_connection = tcp_connection;
    }
    
    private void connect(String ip_address, int port, String password) throws Exception {
        
        AddressPort[] addresses = new AddressPort[] {new AddressPort(ip_address, port) };
        _tcp_connection = new TCPConnection(addresses, password, true);
    }
    
    /**
     * A timeout of -1 leaves the socket's read timeout unchanged.
     */
    public Map callFunction(String rpc_method, Map params, boolean retry) throws RPCException, IOException, ClassNotFoundException {
        return callFunction(rpc_method, params, retry, -1);
    }
    
    /**
     * When timeout is not -1, the socket's current SO_TIMEOUT is saved, the given value applies
     * for the call, and the finally block restores the saved value. With retry set, an IOException
     * leads to exactly one reconnect and one more attempt; a second IOException propagates. A
     * failed reconnect is rethrown as an IOException that carries only the message.
     */
    public Map callFunction(String rpc_method, Map params, boolean retry, int timeout) throws RPCException, IOException, ClassNotFoundException {
        
        Socket socket = null; 
        int originalTimeout = -1;
        if (timeout != -1) {
            socket = _tcp_connection.getSocket();
            if (socket != null) {
                originalTimeout = socket.getSoTimeout();
                socket.setSoTimeout(timeout);
            }
        }
        
        try {
            if (!retry) {return callFunction(rpc_method, params);}
             
            try {
                return callFunction(rpc_method, params);
            }
            catch (IOException ioe) {
                
                try {
                    _tcp_connection.reconnect();
                }
                catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
                
                // reconnect replaces the socket, so the timeout has to be set again on the new
                // one. The original timeout is read from the new socket only if none was saved
                // before.
                if (timeout != -1) {
                    socket = _tcp_connection.getSocket();
                    if (originalTimeout == -1) originalTimeout = socket.getSoTimeout();
                    socket.setSoTimeout(timeout);
                }
                
                System.out.println("********* connection re-established ***********");
                return callFunction(rpc_method, params);
            }
        }
        finally {
            if (originalTimeout != -1) socket.setSoTimeout(originalTimeout);
        }
    }
    
    public Map callFunction(String rpc_method, Map params) throws RPCException, IOException, ClassNotFoundException {

        if (_tcp_connection == null || (_tcp_connection != null && !_tcp_connection.isConnected())) {
            throw new IOException("Can not execute RPC method " + rpc_method + ", TCP conenction is closed");
        }
        
        String rpc_mode       = "net.almevan.s2s.action=RPC";
        InputStream istream   = _tcp_connection.getIn_stream();
        OutputStream ostream  = _tcp_connection.getOut_stream();
       
        Utils.dissolve(istream);
        Utils.writeLine(ostream, rpc_mode);
        Utils.writeLine(ostream, rpc_method);
        Utils.writeLine(ostream, "RPC_PARAMS_BEGIN");
        // A new ObjectOutputStream writes its own stream header on every call, so each request
        // carries a complete serialization stream. The flush pushes the params through the
        // buffered socket stream before this side blocks waiting for the reply.
        ObjectOutputStream obj_ostream = new ObjectOutputStream(ostream);
        obj_ostream.writeObject(params);
        obj_ostream.flush();
        obj_ostream = null;
        
        String line = null;
        // While the server is still working it may send keep-alive lines; each one gets an ack and
        // the loop reads again. Any other line, including null, ends the loop.
        while (true) {
            line = Utils.getNextLine(istream, 200);
            if ("RPC_KEEP_ALIVE".equals(line)) {Utils.writeLine(ostream, "RPC_KEEP_ALIVE_ACK");}
            else {break;}
        }    

        // Anything other than the result marker, null included, fails the call with RPCException.
        if (!"RPC_RESULT_BEGIN".equals(line)) throw new RPCException("RPC failed on " + rpc_method);
        ObjectInputStream obj_istream = new ObjectInputStream(istream);
        // The filter pattern from RPCHandler.ACCEPTED_CLASSES restricts which classes readObject
        // will deserialize; other classes make it throw.
        obj_istream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(RPCHandler.ACCEPTED_CLASSES));
        Map result =(Map) obj_istream.readObject();
        obj_istream = null;
        return result;
    }

    /**
     * Any throwable is swallowed. Once the connection is null, callFunction throws IOException
     * instead of sending.
     */
    public void close() {
        try {
            _tcp_connection.close();
            _tcp_connection = null;
        }
        catch (Throwable t) {}
    }
    
}
;
