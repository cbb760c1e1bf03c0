/*
 * Background loop that checks every 30 seconds when ActionHandler last fetched a model; if more
 * than 60 seconds have passed, it forces a fetch from the saved replication packet. It stops on a
 * runtime stop request or when interrupt is called.
 */
package net.almevan.frp.config.multicast.receiver;

import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class FetchModelThread extends Thread {
    Log log = Log.getLogFor( this.getClass() );
    
    private boolean _stop = false;
    
    public FetchModelThread() {
        _stop = false;
        setName( "FetchModelThread" );
    }
    
    public void interrupt() {
        // The flag is set before interrupting, so the loop condition ends the loop on its next
        // check whatever the interrupt does to the pause.
        _stop = true;
        super.interrupt();
    }

    public void run() {
        try {
            while( ! FRPRuntime.isStopRequestPending() && ( ! _stop ) ) {
                long now = System.currentTimeMillis();
                // Whole seconds since the last success; with a last contact of 0 the gap is
                // enormous, so the first pass forces a fetch.
                long diff = ( now - ActionHandler.get_last_contact_time() ) / 1000;
                if( diff > 60 ) { // no contact with config server for more than a minute
                    ActionHandler.handleRequest( null, true );
                }
                
                Utils.pause( 30000 );                
            }
        }
        catch ( Exception e )
        {
            log.error( "FetchModelThread terminating, reason: " + e.getMessage() );
            log.debug( e.getMessage(), e );
        }
    }
}
