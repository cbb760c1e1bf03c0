/*
 * Builds the Replication Status page data for one job: every configured server, the job's settings
 * as a JobStruct, and the live status entries for the job ID. action walks the model's connections
 * until it finds the job and copies the same settings as JobSummaryActionHandler.createJobList. It
 * also adds each end's password-protection flag from isServerPasswordProtected. Results go under
 * "servers", "jobList" (zero or one JobStruct), "statusList" and, for run-once jobs,
 * "once_start_time".
 */
package net.almevan.frp.config.web.handlers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.livestatus.LiveStatusFactory;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.util.DateHolder;

/**
 * Action handler for Replication Status page.
 */
public class ReplicationStatusActionHandler implements ActionHandler
{
    /**
     * @see net.almevan.frp.config.web.handlers.ActionHandler#action(Map, HttpSession)
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        Map retVal = new HashMap();

        // This page passes the job under "job_id".
        String jobID = (String) requestParams.get( "job_id" );

        ModelFactory modelFactory = ModelFactory.getInstance();
        
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        // All computers known to the LAN master, whether or not they take part in a job.
        ComputerMaster[] computerMaster = lanMaster.getComputerMaster();

        retVal.put("servers", computerMaster);

        Enumeration enu = modelFactory.getModel().enumerateConnection();

        Job job = null;
        boolean jobFound = false;
        // Holds at most one JobStruct, because jobFound stops the walk after the first connection
        // that contains the job.
        List jobList = new  java.util.Vector();
        
        while( enu.hasMoreElements( ) && !jobFound )
        {
            Connection connection = (Connection)enu.nextElement( );
            Enumeration jobEnum = connection.enumerateJob();
            
            // Tells a real match apart from job being left at the connection's last job after the
            // inner loop ends.
            boolean inConnection = false;
            while( jobEnum.hasMoreElements( ) )
            {                
                job = (Job)jobEnum.nextElement( );
                if( job.getJobID( ).equals( jobID ) )
                {
                    inConnection = true;
                    break;
                }
            }
            
            /* The job is not part of this connection, try the next one */
            if( !inConnection )
                continue;
            
            JobStruct jobStruct = new JobStruct( );
            jobStruct.setJob_key( job.getJobID( ) );
            jobStruct.setConnectionID( job.getConnectionID( ));
            jobStruct.setJob_name( job.getJobName( ) );
            
            jobStruct.setSrc_server_key( connection.getComputerAID( ) );
            jobStruct.setSrc_password( job.getSrcPassword( ) );
            
            jobStruct.setDst_server_key( connection.getComputerBID( ) );
            jobStruct.setDst_password( job.getDstPassword( ) );
            
            jobStruct.setJob_type( job.getSyncType( ) );
            jobStruct.setJob_active( job.getJobActive( ) );
            // Both flags are looked up by computer ID; an ID missing from the LAN master gives
            // false.
            jobStruct.setSrcServerPwdProtected( isServerPasswordProtected( connection.getComputerAID( )) );
            jobStruct.setDstServerPwdProtected( isServerPasswordProtected( connection.getComputerBID( )) );
            
            Enumeration dirPairEnum = job.enumerateDirectoryPair( );
            // Later directory pairs overwrite earlier ones, so only the last pair's paths remain.
            while( dirPairEnum.hasMoreElements( ) )
            {
                DirectoryPair dpair = (DirectoryPair)dirPairEnum.nextElement( );
                jobStruct.setSrc_sourcepath( dpair.getShare1( ) + dpair.getPath1( ) );
                jobStruct.setDst_sourcepath( dpair.getShare2( ) + dpair.getPath2( ) );
            }
            
            jobStruct.setFile_compression( job.getFileCompression( ) );
            jobStruct.setFile_encryption( job.getFileEncryption( ) );
            jobStruct.setReplication_initiator( connection.getWhoConnects( ) );
            jobStruct.setJob_repeat_freq( job.getJobDailySchedule( ).getRunFrequency( ) );
            jobStruct.setJob_repeat_hourmin( job.getJobDailySchedule( ).getInterval( ) );
            // Only the exact value "ONCE" produces a start time; the frequency must not be null
            // here.
            if( jobStruct.getJob_repeat_freq( ).equals( "ONCE" ))
            {
                DateHolder startOnceHDate = new DateHolder( job.getJobDailySchedule( ).getRepStart( ) );        
                java.util.Date startOnceDate = null; 
                startOnceDate = new java.util.Date( startOnceHDate.getTime( ) );
                retVal.put( "once_start_time", startOnceDate.toString( ) );
            }
            
            jobList.add( jobStruct );
            
            jobFound = true;
        }

        // Always put, so the page gets an empty list when the job is not in the model.
        retVal.put("jobList", jobList);
        

        LiveStatusFactory liveFactory = LiveStatusFactory.getInstance( );
        // Queried by jobID even when the model has no such job, since the live status source is
        // separate from the configuration.
        List statusList = liveFactory.getEntriesForJob(  jobID );
        retVal.put("statusList", statusList);
        
        
        return retVal;
    }

    /**
     * Scans the LAN master's computers linearly and returns the flag of the first one with this
     * ID, or false when none matches.
     */
    private boolean isServerPasswordProtected(String compID)
    {
        boolean retVal=false;
        
        Model model = ModelFactory.getInstance( ).getModel( );
        Enumeration enumServ = model.getLanMaster( ).enumerateComputerMaster( );

        while( enumServ.hasMoreElements( ))
        {
            ComputerMaster computerMaster = (ComputerMaster)enumServ.nextElement( );
            if( computerMaster.getComputerID( ).equals( compID ) )
            {
                return computerMaster.getPasswordProtected( );
            }
        }
        
        return retVal;
    }    
    
    /**
     * @see ActionHandler#verify(Map, HttpSession)
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }

}
