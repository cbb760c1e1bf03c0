/*
 * Serves the Scheduled Jobs page. It keeps the refresh rate, the selected job and a server filter
 * in the HTTP session, lists the connections that pass the session's filter, and lists the servers
 * that take part in at least one job. When the request asks to run or stop a job, action finds the
 * job among the shown connections and calls sendJobControlCommand. That method checks the
 * initiator's LAN, its presence and the job's active flag, makes an RPC over a TCPConnection, and
 * records the expected status in JobStatus. filterConnection narrows connections by a
 * "lan~computer" filter.
 */
package net.almevan.frp.config.web.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

/**
 * Action handler for Scheduled Jobs page.
 */
public class ScheduledJobsActionHandler implements ActionHandler
{
    Log log = Log.getLogFor( this.getClass() );
    
    /**
     * @see net.almevan.frp.config.web.handlers.ActionHandler#action(Map, HttpSession)
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        Map retVal = new HashMap();
        ModelFactory modelFactory = ModelFactory.getInstance();
     
        /* Save the refresh rate in the session */
        if( requestParams.get("refreshRate") != null )
        {
            // Kept in the session so later requests without the parameter still have the last
            // value.
            httpSession.setAttribute("refreshRate", requestParams.get("refreshRate" ));
        }
        
        /* Save the job ID in the session */
        if( requestParams.get("scheduledjob_id") != null )
        {
            httpSession.setAttribute("scheduledjob_id", requestParams.get("scheduledjob_id" ));
        }

        /* Get the list of connections */
        Connection[] connection = modelFactory.getModel().getConnection();

        /* Filter the connections based on the selected view */
        if(requestParams.get("server") != null){
            // A given "server" parameter replaces the session filter, and an empty value turns
            // filtering off.
            String viewBy = requestParams.get("server").toString();
            httpSession.setAttribute("server", viewBy );
        }
        else 
        {
            if( httpSession.getAttribute("server" ) == null ){
                // First visit: an empty filter means every connection is listed.
                httpSession.setAttribute("server", "" );
            }
        }

        if( httpSession.getAttribute("server" ) != null && !((String)httpSession.getAttribute( "server")).equals( "" ))
        {
            // A filter without two "~"-separated tokens yields an empty array, so no connections
            // are shown.
            connection = this.filterConnection( connection, (String)httpSession.getAttribute( "server") );
        }

        /* Get the list of servers */
        Map tmpServers = new HashMap();
        // Built from the unfiltered connections, so every server that has a job is offered even
        // while a filter is active.
        Connection[] tmpConn = modelFactory.getModel().getConnection();
        for(int i=0; i < tmpConn.length; i++){
            if( tmpConn[i].getJobCount() >= 1 ){
                // The HashMap is used as a set; only keys matter, and an ID shared by several
                // connections is stored once.
                tmpServers.put(tmpConn[i].getComputerAID(), null);    
                tmpServers.put(tmpConn[i].getComputerBID(), null);
            }
        }
        
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        ComputerMaster[] computerMaster = lanMaster.getComputerMaster();

        List servers = new ArrayList();
        // Order follows the LAN master's array; a computer ID used by a connection but missing
        // from that array is not listed.
        for(int i=0; i < computerMaster.length; i++){
            if( tmpServers.containsKey( computerMaster[i].getComputerID() ) ){
                servers.add(computerMaster[i]);
            }   
        }

        retVal.put("servers", servers );
        
        /**
         *  Process action by the request. If the usr clicked on Run job or Stop Job
         *  button then the control command is sent to the assossiated replication server
         */
        if( requestParams.get( "action" ) != null )
        {
            // Trimmed, and compared below ignoring case.
            String action = requestParams.get( "action" ).toString().trim();
            
            if( action.equalsIgnoreCase( "run_job" ) || action.equalsIgnoreCase( "stop_job" ) )
            {
                // Taken from the request, not the session, in the form "<connection ID>~<job ID>";
                // with fewer than two tokens nextToken throws NoSuchElementException.
                String scheduledJobID = (String)requestParams.get( "scheduledjob_id" );

                StringTokenizer st = new StringTokenizer( scheduledJobID, "~" );
                
                String comp2compID = st.nextToken( );
                String jobID = st.nextToken( );
                
                Connection conn = null;
                Job job = null;
                
                // Only the shown, possibly filtered connections are searched, and IDs are compared
                // ignoring case. break ends only the inner loop, so scanning continues and a match
                // in a later connection replaces an earlier one.
                for( int i = 0; i < connection.length; i++ ){                    
                    Job[] jobs = connection[i].getJob();
                    for( int j = 0; j < jobs.length; j++ ){                        
                        if( jobs[j].getConnectionID().equalsIgnoreCase( comp2compID ) 
                            && jobs[j].getJobID().equalsIgnoreCase( jobID ) )
                        {
                            conn = connection[i];
                            job = jobs[j];
                            break;
                        }
                    }
                }
                
                /* Send control command to replication server */
                String status = ( conn == null ) ? "The requested job could not be found."
                    : sendJobControlCommand( action, conn, job );
                // Message shown to the user, either the not-found text or the result of
                // sendJobControlCommand.
                retVal.put( "control_cmd_status", status );
            }
        }
        
        // Holds the filtered connections, not the full list used for the server list.
        retVal.put("connections", connection );

        return retVal;
    }
    
    
    /**
     * Controls the job on the connection's initiating end: computer B and LAN 2 when
     * getWhoConnects is "B" in any case, otherwise computer A and LAN 1. Returns a refusal text
     * when that LAN is not this console's, when the computer is unknown to FRPRuntime, or when the
     * job is not active. Otherwise it calls RunJobNow or StopJob with JOBID and returns the text
     * describing what was sent.
     */
    private String sendJobControlCommand( String action, Connection conn, Job job )
    {
        ComputerMaster remote_comp = null;
        String remote_comp_id = null;
        String remote_lan_id = null;
        
        if( "B".equalsIgnoreCase( conn.getWhoConnects( )) )
        {            
            remote_comp_id = conn.getComputerBID( );
            remote_lan_id = conn.getLan2ID( );            
        } else 
        {
            remote_comp_id = conn.getComputerAID( );
            remote_lan_id = conn.getLan1ID( );
        }
        
        String local_lan_id = FRPRuntime.getLanID( );
        // Only jobs whose initiator is on this console's own LAN can be controlled from here.
        if( !local_lan_id.equals( remote_lan_id ) )
        {
            return "The initiator of this job belongs to another group. The requested job can not be controlled from this console.";
        }
        
        remote_comp = FRPRuntime.getComputerMaster( remote_lan_id, remote_comp_id );

        if( remote_comp == null )
        {
            return "The initiator of this job could not be found.";
        }
        
        // Only the exact value "Y" counts as active.
        if( !"Y".equals( job.getJobActive( ) ))
        {
            return "Can not control an inactive job. Please edit and activate this job first.";
        }
        
        Configurator config = Configurator.getInstance( );
        // All addresses configured for the remote computer are handed to TCPConnection together
        // with its stored password.
        AddressPort[] address_ports = config.getConnectionIPPort( remote_comp );
        
        String enc_password = remote_comp.getPassword( );        
        TCPConnection tcp_conn = null;
        String status = null;
        try
        {
            tcp_conn = new TCPConnection( address_ports, enc_password, true );
            RPCDriver rpc = new RPCDriver( tcp_conn );
            Map rpc_params = new HashMap ( );
            rpc_params.put( "JOBID", job.getJobID( ));
            
            String rpc_name = null;
            String job_status = null;
            if( action.equalsIgnoreCase( "run_job" ))
            {
                rpc_name = "RunJobNow";
                // The message is set before the call; if anything below throws, the catch block
                // replaces it.
                status = "Run Now request sent to replication server";
                job_status = "Replicating";
            } else
            {
                rpc_name = "StopJob";
                status = "Stop Job request sent to replication server";
                job_status = "Aborting";
            }
            Map rpc_result = rpc.callFunction( rpc_name , rpc_params );
            
            // tcp_conn is cleared after a normal close, so the close below runs only when an
            // exception left it set.
            rpc.close( );
            tcp_conn = null;
            // a node without a valid licence refuses to run the job and says why
            if( Boolean.FALSE.equals( rpc_result.get( "RUNNING" ) ) )
                return "The replication server refused to run the job: " + rpc_result.get( "REASON" );
            
            // Sets the console's cached status ahead of the server's own report: "Replicating"
            // after a run request and "Aborting" after a stop, with an empty NEXT_REPL.
            Map status_map = new HashMap( );
            status_map.put( "STATUS", job_status );
            status_map.put( "NEXT_REPL", "" );
            /* After sending the job control command make the console show
             * the right status message and disable control buttons.
             */
            JobStatus serverStatus = JobStatus.getInstance( );
            serverStatus.setStatus( job.getJobID( ) , status_map );

        } catch (Exception e) 
        {
            // Any exception while connecting, calling or updating status is logged at debug level
            // with an empty message, and the user gets a generic retry text.
            log.debug( "", e);
            status = "Control command could not be sent to the replication server. Please try later";
        }
        
        // tcp_conn is non-null here only when an exception happened after the connection was
        // created.
        if( tcp_conn != null )
            tcp_conn.close( );
        
        return status;
    }
    /* Returns an array with the connections that have the computer given
       by filter at one of their ends
       @param connections array with the connections
       @param filter string in the format <lan_id>~<comp_id>
     * */
    public Connection[] filterConnection(Connection[] connections, String filter )
    {
        String lanID;
        String computerID;
        // The filter is split on "~": "L1~C7" gives lanID "L1" and computerID "C7". A missing
        // token, or a null filter that makes StringTokenizer throw, lands in the catch and yields
        // an empty array.
        try{
            StringTokenizer st = new StringTokenizer( filter );
            lanID = st.nextToken( "~" );
            computerID = st.nextToken( "~" );
        }
        catch (Exception e) {
            return new Connection[0];
        }
        
        /* Find any connection that has this computerID
         *  assigned to one of the computer ends.
         */
        List conn = new  java.util.Vector();

        for( int i=0;i<connections.length;i++ ){
            // A connection matches on either end, with the LAN and the computer taken from the
            // same end and compared ignoring case. Lan1 "L1" with A "C7" matches "l1~c7", but Lan1
            // "L1" with B "C7" matches only if Lan2 is also "L1".
            if( (connections[i].getLan1ID().equalsIgnoreCase(lanID) && connections[i].getComputerAID().equalsIgnoreCase(computerID) ) ||
                    (connections[i].getLan2ID().equalsIgnoreCase(lanID) && connections[i].getComputerBID().equalsIgnoreCase(computerID)) ){
                conn.add(connections[i]);
            }
        }
        // Copies the matches into a new array in input order; the caller's array is left
        // unchanged.
        connections = new Connection[conn.size()];
        for( int i=0;i<conn.size();i++ ){
            connections[i] = (Connection)conn.get(i);   
        }
        
        return connections;
    }
    
    /**
     * @see ActionHandler#verify(Map, HttpSession)
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        // Returns null without looking at the request.
        return null;
    }

}
