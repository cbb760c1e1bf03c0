/*
 * Reacts to replication data that describes a configuration server. It records the server's LAN
 * ID, host, port and sender IP in the shared ConfigurationServer singleton. Unless the local model
 * already matches, it then asks GetModelThread to download a fresh model. After a successful fetch
 * the packet is serialized to ./etc/.ConfServerPacket.ser, so a later call with null data, such as
 * FetchModelThread's forced retry, can replay the last known server. The static handleRequest is
 * synchronized and guarded by is_handling, and the time of the last successful fetch is kept for
 * get_last_contact_time.
 */
package net.almevan.frp.config.multicast.receiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Class is responsible for reacting to replication messages
 * received from a Configuration Server.
 */
public class ActionHandler implements MulticastReceiver {
    private static Log log = Log.getLogFor( ActionHandler.class );
    
    /**
     * Set while a request is in progress, and a call that finds it true returns false at once; it
     * is cleared again before each return of handleRequest.
     */
    private static boolean is_handling = false;
    
    /**
     * Epoch milliseconds of the last fetch that returned true; it stays 0 until then, so
     * FetchModelThread sees a huge gap and forces a fetch on its first pass.
     */
    private static long _last_contact_time = 0;
    
    /**
     * Synchronized to make sure only one invocation is handled at a time.
     * @param replicationData - if not supplied, callee will attempt to load it.
     * @param forceUpdate - if TRUE update request will be issued regardless of the sequence # match.
     * @return true if the model was fetched from the Configuration server
     */
    public static synchronized boolean handleRequest( Map replicationData, boolean forceUpdate ) {
        boolean retVal = false;
        if( is_handling )
            return false;
        else try 
        {
            is_handling = true;
            
            // With null input the last saved packet is replayed; if nothing was saved or it cannot
            // be read, the call gives up and returns false.
            if( replicationData == null )
                replicationData = loadReplicationData();

            if( replicationData == null ) {
                is_handling = false;
                return false;
            }
            
            String lanID = (String)replicationData.get( "LAN_ID" );
            String confServerHost = (String)replicationData.get( "HOST" );
            String ip_address = (String)replicationData.get( "Sender_IP" );
            // PORT and CONF_SEQ are parsed from their string form, so a missing key or a
            // non-numeric value throws, lands in the catch below, and the call returns false.
            int port = Integer.parseInt( replicationData.get( "PORT" ).toString() );
            long conf_seq = Long.parseLong( replicationData.get( "CONF_SEQ" ).toString() );
    
            ConfigurationServer configurationServer = ConfigurationServer.getInstance();

            ModelFactory model_factory = ModelFactory.getInstance( false );
            // model_present is true only when getInstance(false) returned a factory, and it guards
            // the dereference of the current model just below.
            boolean model_present = model_factory != null; 
            if( model_present && configurationServer.getLanID() == null ) {
                // Set the LanID to the one of the current model
                configurationServer.setLanID( model_factory.getModel().getLanMaster().getLanID() );
            }
            
            // Compared before the setters below overwrite the host, so it is true only when the
            // packet names the host already recorded; with no host stored yet (null) it is false,
            // and the first packet always counts as a new server.
            boolean isSrvrOld = confServerHost.equals( configurationServer.getHost() );
            
            configurationServer.setLanID( lanID );
            configurationServer.setHost( confServerHost );
            configurationServer.setPort( port );
            configurationServer.setIpAddress( ip_address );
            
            long local_conf_sequence = 0;
            String local_lan_id = configurationServer.getLanID();    
            // The local sequence is only read when the update is not forced; a failure leaves 0,
            // which differs from any nonzero CONF_SEQ and so leads to a fetch.
            if( ! forceUpdate ) try {
                local_conf_sequence = ModelFactory.getInstance( false ).getModel().getSequence();
            } catch( Exception e ) {
                log.error( "Could not get configuration sequence " + e.getMessage() );
                local_conf_sequence = 0;        
            }
                
            // The fetch is skipped only when all four hold: not forced, same host, matching
            // sequence, and at least one model loaded in this process. Example: host unchanged,
            // local 42, packet 42, load_count 1, so it returns false without contacting the
            // server.
            if( ! forceUpdate && isSrvrOld && local_conf_sequence == conf_seq && GetModelThread.load_count > 0 ) {
                is_handling = false;
                return false;
            } else {
                log.debug( "Fetching Model data [" + conf_seq + "] from Configuration server " +
                                "at " + confServerHost + ":" + Integer.toString( port )              
                        );
                GetModelThread getModelThread = new GetModelThread();
                // Optional extra query text; fetchModel appends it to the request when it is not
                // null.
                String append_query = (String)replicationData.get( "Append_Query" );
                retVal = getModelThread.fetchModel( append_query );
                // The packet is persisted and the contact time refreshed only after a successful
                // fetch, so a server that failed is never saved for replay.
                if( retVal ) {
                    ActionHandler.saveReplicationData( replicationData );
                    _last_contact_time = System.currentTimeMillis();
                }
            }       
        }
        catch ( Throwable e )
        {
            // Any failure, including a parse error or a cast of a non-string value, is logged and
            // followed by a two-second pause; retVal keeps whatever value it had reached.
            log.debug( "", e );
            Utils.pause( 2000 );
        }

        is_handling = false;
        return retVal;
    }
    
    private static void saveReplicationData( Map replicationData ) {
        ObjectOutputStream oos = null;
        try {
            // The relative path resolves against the working directory and matches
            // loadReplicationData. The whole map is written with Java serialization, so its values
            // must be serializable; a failure is only logged.
            File f = new File( "./etc", ".ConfServerPacket.ser" );
            oos = new ObjectOutputStream( new FileOutputStream( f ) );
            oos.writeObject( replicationData );
        } catch( Exception e ) {
            log.debug( e.getMessage(), e );
        } finally {
            if( oos != null )
                Utils.closeOutStream( oos );
        }
    }
    
    private static Map loadReplicationData() {
        Map replicationData = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        
        try {
            File f = new File( "./etc", ".ConfServerPacket.ser" );
            fis = new FileInputStream( f );
            ois = new ObjectInputStream( fis );
            replicationData = (Map)ois.readObject();
        } catch( Exception e ) {
            replicationData = null;
            log.debug( e.getMessage(), e );
        } finally {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed directly only when the object stream was never built, for example on a
            // corrupt header.
            if( ois != null ) 
                Utils.closeInStream( ois );
            else if( fis != null ) 
                Utils.closeInStream( fis );
        }
    
        return replicationData;
    }
    
    /**
     * Read without a lock by FetchModelThread to decide whether a forced fetch is due.
     */
    public static long get_last_contact_time()
    {
        return _last_contact_time;
    }

    /**
     * The MulticastReceiver entry point delegates to the static handler without forcing, so a
     * packet with an unchanged sequence from the same host is skipped.
     */
    public boolean handleRequest( Map consumeRequest )
    {
        return ActionHandler.handleRequest( consumeRequest, false );
    }
}
