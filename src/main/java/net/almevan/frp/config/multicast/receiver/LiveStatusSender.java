/*
 * Collects job status entries from any thread into a shared list. On its own thread it sends them
 * every 15 seconds to the server's AddLiveStatus.do as one serialized StatusEntries object over
 * HTTP PUT. Each batch goes to the recorded IP address first and, if that fails, once to the
 * hostname; a batch that fails both ways is not requeued. getInstance starts the thread on first
 * use and starts a new one whenever the previous one has ended. The loop ends on a runtime stop
 * request, on interrupt, or when its sleep is interrupted.
 */
package net.almevan.frp.config.multicast.receiver;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import net.almevan.frp.config.livestatus.types.StatusEntries;
import net.almevan.frp.config.livestatus.types.StatusEntry;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Periodically sends accumulated live status entries to the Configuration Server.
 */
public class LiveStatusSender extends Thread {
    /**
     * Set by interrupt and checked before each 15-second cycle.
     */
    private boolean stop_requested = false;
    private Log log = Log.getLogFor( this.getClass() );

    /**
     * A Vector shared between producers and the sender thread, with compound steps locked on the
     * list itself. New entries go in at index 0, so each batch runs newest first.
     */
    private List _accumulatedStatusEntries = new Vector();

    private static LiveStatusSender _liveStatusSender = null;

    private LiveStatusSender() {
        setName( "LiveStatusSender" );
    }

    /**
     * Not synchronized. Whenever the current sender has ended, a new thread is started and
     * replaces it, and entries still in the old instance's list are not moved over.
     */
    public static LiveStatusSender getInstance() {
        if( ( _liveStatusSender == null ) || ( ! _liveStatusSender.isAlive() ) ) {
            _liveStatusSender = new LiveStatusSender();
            _liveStatusSender.start();
        }

        return _liveStatusSender;
    }

    public void addEntry( String job_id, String message ) {
    	// Convenience form with the data amount and all file counters set to zero.
    	addEntry( job_id, message, 0, 0, 0, 0 );
    }
    
    public void addEntry( String job_id, String message, long dataAmount, 
    					  int deletedFiles, int directories, int transferredFiles 
    ) {
        StatusEntry statusEntry = new StatusEntry();
        statusEntry.setComputerID( FRPRuntime.getHostname() );
        statusEntry.setJobID( job_id );
        statusEntry.setMessage( message );
        // The time is stored as epoch milliseconds in string form.
        statusEntry.setTime( System.currentTimeMillis() + "" );
        statusEntry.setLanID( FRPRuntime.getLanID() );
        statusEntry.setDataAmount(dataAmount);
        statusEntry.setDeletedFiles(deletedFiles);
        statusEntry.setDirectories(directories);
        statusEntry.setTransferredFiles(transferredFiles);

        addEntry( statusEntry );
    }

    public void addEntry( StatusEntry statusEntry ) {
        synchronized( _accumulatedStatusEntries ) {
            // The lock makes this insert atomic with respect to the copy-and-clear in run.
            _accumulatedStatusEntries.add( 0, statusEntry );
        }
    }

    public void run() {
        log.info( "Live Status Sender started" );
        while( ! FRPRuntime.isStopRequestPending() && ( ! stop_requested ) ) try
        {
            Thread.sleep( 15000 );
            // Size is read without the lock; an entry added just after this check is picked up on
            // the next cycle.
            if( _accumulatedStatusEntries.size() == 0 )
                continue;

            ConfigurationServer configurationServer = ConfigurationServer.getInstance();

            String host = configurationServer.getHost();
            int port = configurationServer.getPort();
            String ip_address = configurationServer.getIpAddress();

            StatusEntries statusEntries = new StatusEntries();
            // Copy and clear happen under one lock, so an entry added during a send waits for the
            // next batch instead of being lost or sent twice.
            synchronized( _accumulatedStatusEntries ) {
                for( int i = 0; i < _accumulatedStatusEntries.size(); i ++ ) {
                    statusEntries.addStatusEntry( (StatusEntry)_accumulatedStatusEntries.get( i ) );
                }
                _accumulatedStatusEntries.clear();
            }

            // The IP address is tried first, and the hostname only if that fails; the result of
            // the second attempt is not checked.
            if( ! sendLiveStatus( statusEntries, ip_address, port ) ) {
                sendLiveStatus( statusEntries, host, port );
            }

            statusEntries.clearStatusEntry();

        } catch( Exception e ) {
            // An interrupted sleep ends the loop; any other exception is logged and the loop
            // carries on with the next cycle.
            if( e instanceof InterruptedException )
                break;
            log.debug( "", e );
        }
    }

    /**
     * Returns true only when the body was written and the whole reply read without an exception.
     * Any failure logs a warning and pauses three seconds before returning false.
     */
    private boolean sendLiveStatus(StatusEntries statusEntries, String host, int port) {
        HttpURLConnection httpURLConnection = null;
        try
        {
            String protocol = ConfigurationServer.getInstance().getProtocol();
            URL url = null;
            
            // For https the port is left out, so the default https port is used, matching how
            // HTTPPost rewrites https URLs.
            if( "https".equalsIgnoreCase( protocol ) ) {
                url = new URL( protocol, host, "/s2s/config/AddLiveStatus.do" );                
            } else {
                url = new URL( protocol, host, port, "/s2s/config/AddLiveStatus.do" );
            }
            
            log.debug( "Calling " + url.toString() );
       
            httpURLConnection = ( HttpURLConnection ) url.openConnection();
            if( "https".equalsIgnoreCase( protocol ) ) {
                HTTPPost.prepareHttpsConnection( ( HttpsURLConnection ) httpURLConnection );
            }

            FRPGlobals globals = FRPGlobals.getInstance();
            httpURLConnection.addRequestProperty( "User-Agent", globals.getUserAgent() );

            httpURLConnection.setDoInput( true );
            httpURLConnection.setDoOutput( true );
            httpURLConnection.setRequestMethod( "PUT" );

            // The body is a Java-serialized StatusEntries object, so the server has to read it
            // with the same classes.
            ObjectOutputStream out = new ObjectOutputStream( httpURLConnection.getOutputStream() );            
            out.writeObject( statusEntries );
            out.flush();
            out.close();

            // getInputStream throws for an HTTP error status, so a rejected PUT counts as a failed
            // send.
            InputStream inputStream = httpURLConnection.getInputStream();
            // Just for the sake of emptying out the stream
            byte[] buff = new byte[ 128 ];
            int counter;
            while( ( counter = inputStream.read( buff, 0, 128 ) ) > 0 )
                ;
            inputStream.close();

        } catch( Exception e ) {
            log.warn( "Live status send error: " + e.toString() );
            Utils.pause( 3000 );
            return false;
        } finally {
            try {
                if( httpURLConnection != null ) {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }
            } catch (Exception e) {}
        }

        log.debug( "Sent Live Status data: " + statusEntries.getStatusEntryCount() + " entries" );
        return true;
    }


    /**
     * Sets the flag and then interrupts, which wakes a pending sleep with InterruptedException and
     * ends the loop.
     */
    public void interrupt() {
        stop_requested = true;
        super.interrupt();
    }
}
