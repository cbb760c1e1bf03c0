/*
 * Builds the data for a job-summary page from two sources. The first is the summary row and the
 * warning and error log rows of one run, read by NDC from an HSQLDB file database. The second is
 * the configured job, looked up by ID in the in-memory configuration model. action opens one JDBC
 * connection and passes it to getSummaryByNDC and to getLogEntriesByNDC twice, then uses
 * createJobList and getJobStringSched, which walk the model's connections and jobs, and closes the
 * connection last. A SQLException during the reads is only logged, so the job details are still
 * added while the database keys may be missing.
 */
package net.almevan.frp.config.web.handlers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobOutput;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.frp.config.web.LogData;
import net.almevan.frp.engine.model.Summary;
import net.almevan.log.Log;
import net.almevan.util.DateHolder;

/**
 * Action handler that fetches the summary, warnings and errors of a job run together with the job details. 
 */
public class JobSummaryActionHandler implements ActionHandler
{
    /**
     * Logger for this handler; it records only SQLException messages.
     */
    private Log log = Log.getLogFor( getClass() );
    /**
     * Matches SUMMARY rows by the NDC bound to the single parameter; getSummaryByNDC reads only
     * the first matching row.
     */
    private static final String QUERY_GET_SUMMARY = "SELECT * FROM SUMMARY WHERE NDC = ?";
    /**
     * {0} is replaced by an extra SQL condition before the statement is prepared, so the one '?'
     * still binds the NDC. Example: " AND PRIORITY = 'WARN' " gives "SELECT * FROM LOGS WHERE NDC
     * = ? AND PRIORITY = 'WARN' ORDER BY EVENTDATE DESC", which lists the newest events first.
     */
    private static final MessageFormat QUERY_GET_LOG_ENTRIES = new MessageFormat("SELECT * FROM LOGS WHERE NDC = ? {0} ORDER BY EVENTDATE DESC");

    /**
     * @see net.almevan.frp.config.web.handlers.ActionHandler#action(Map, HttpSession)
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        // Result map returned to the caller; the page reads its entries by the keys put below.
        Map retVal = new HashMap();

        // "JobID" selects the configured job and "job_ndc" selects the run's database rows; the
        // two lookups are independent of each other.
        String jobID = (String) requestParams.get( "JobID" );
        String ndc = (String) requestParams.get("job_ndc");

        Connection connection = null;
        
        try {
            // The path logs/db is relative, so it resolves against the process working directory.
            // Both query helpers share this connection, which is closed near the end of action.
            connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
            
            // null when no SUMMARY row has this NDC.
            Summary summary = getSummaryByNDC(connection, ndc);
            retVal.put("summary", summary);
            
            // Warnings only; the value is null, not an empty list, when the run has none.
            List warnings = getLogEntriesByNDC(connection, ndc, " AND PRIORITY = 'WARN' ");
            retVal.put("warnings", warnings);
            
            // ERROR and FATAL together; the parentheses keep the OR inside the NDC condition.
            List errors = getLogEntriesByNDC(connection, ndc, " AND (PRIORITY = 'ERROR' OR PRIORITY = 'FATAL') ");
            retVal.put("errors", errors);
            
        } catch(SQLException e ) {
            // Only the message is logged; entries put before the failure stay, later database keys
            // are absent, and the job lookup below still runs.
            log.error( e.getMessage() );
        }
            
        /* = Specify job name and other details */
        Map jobMap = createJobList(jobID, retVal);
        
        // createJobList returns at most one entry, keyed by jobID, so this loop either matches at
        // once or not at all.
        Iterator iterator = jobMap.values().iterator( );
        while( iterator.hasNext( ) )
        {
            JobStruct jobStruct = (JobStruct) iterator.next( );
            
            // When no job matches, neither "job" nor "status" is put.
            if( jobStruct.getJob_key( ).equals( jobID )){
                retVal.put( "job", jobStruct );
                // The status text comes from a second walk of the model in getJobStringSched.
                retVal.put( "status", this.getJobStringSched( jobID ));
                break;
            }
        }
        
        try {
            // connection stays null when getConnection failed, and closing is then skipped.
            if(connection != null && !connection.isClosed())
                connection.close();
        } catch (SQLException e) {
            // A close failure is logged and the result is still returned.
            log.error(e.getMessage());
        }
        
        return retVal;
    }

    /**
     * @see ActionHandler#verify(Map, HttpSession)
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        // Returns null without looking at the request.
        return null;
    }


    /**
     * Walks every connection and job in the model and returns the status string, built by
     * JobOutput, of the first job whose ID equals jobID.
     */
    private String getJobStringSched(String jobID)
    {
        Model model = ModelFactory.getInstance().getModel();
        
        Enumeration connectionEnum = model.enumerateConnection();
        while( connectionEnum.hasMoreElements( ) )
        {
            net.almevan.frp.config.model.Connection con = (net.almevan.frp.config.model.Connection)connectionEnum.nextElement( );
            Enumeration jobEnum = con.enumerateJob( );
            
            while( jobEnum.hasMoreElements( ) )
            {
                Job job = (Job)jobEnum.nextElement( );
                if( job.getJobID( ).equals( jobID ) ){
                    JobOutput jobOut = new JobOutput( job );
                    return jobOut.getStatusString( );
                }
            }
        }
        
        // Empty string, not null, when no job has this ID.
        return "";
    }

    /**
     * Runs the log query with filterBy spliced into the SQL and maps each row to a LogData;
     * returns null when no row matches, so callers must handle null.
     */
    private List getLogEntriesByNDC( Connection connection, String NDC , String filterBy) throws SQLException {
        List events = null;
        
        PreparedStatement preparedStatement = connection.prepareStatement( QUERY_GET_LOG_ENTRIES.format( new Object[]{ filterBy } ) );
        preparedStatement.setString( 1, NDC );
        
        ResultSet resultSet = preparedStatement.executeQuery();
        // One formatter for all rows: medium date and time in the US locale, so the text does not
        // follow the server's default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        
        while( resultSet.next() ) {
            LogData logData = new LogData();
            
            logData.setMessage( resultSet.getString( "MESSAGE" ) );
            logData.setNDC( resultSet.getString( "NDC" ) );
            logData.setSeverity( resultSet.getString( "PRIORITY" ) );            
            
            // EVENTDATE is read as epoch milliseconds; a SQL NULL reads as 0 through getLong and
            // becomes the epoch instant.
            String date = dateFormat.format( new Date( resultSet.getLong( "EVENTDATE" ) ) );            
            logData.setTimestamp( date );
            
            // The list is created on the first row, which is why a query without rows returns
            // null.
            if( events == null ) {
                events = new ArrayList();
            }
            
            events.add( logData );
        }
        
        return events;
    }
    
    /**
     * Copies the first SUMMARY row for this NDC onto a new Summary, column by column; returns null
     * when there is no row, and further rows are ignored.
     */
    private Summary getSummaryByNDC( Connection connection, String NDC ) throws SQLException {
        Summary summary;
        
        PreparedStatement preparedStatement = connection.prepareStatement( QUERY_GET_SUMMARY );
        preparedStatement.setString( 1, NDC );
        
        ResultSet resultSet = preparedStatement.executeQuery();
        if( !resultSet.next() ) {
            return null;
        }
        
        summary = new Summary();
        summary.setCompleted( resultSet.getBoolean("IS_COMPLETED") );
        summary.setCompressed( resultSet.getBoolean("IS_COMPRESSED") );
        summary.setDestPath( resultSet.getString("DEST_PATH") );
        summary.setDnSize( resultSet.getLong("DOWNLOAD_SIZE") );
        summary.setDownloadedFiles( resultSet.getInt("DOWNLOADED_FILES") );
        summary.setDownloadedFolders( resultSet.getInt("DOWNLOADED_FOLDERS") );
        summary.setDsyncHandledFilesTotalSize( resultSet.getLong("DSYNC_TOTAL_SIZE") );
        summary.setDsyncTransferSize( resultSet.getLong("DSYNC_TRANSFER_SIZE") );
        summary.setEncrypted( resultSet.getBoolean("ENCRYPTED") );
        // END_DATE and START_DATE are epoch milliseconds, so a NULL column becomes the epoch
        // instant.
        summary.setEndDate( new Date( resultSet.getLong("END_DATE") ) );
        summary.setErrors( resultSet.getBoolean("HAS_ERRORS") );
        summary.setFrequency( resultSet.getString("FREQUENCY") );
        summary.setInclusionExclusionDefined( resultSet.getBoolean("INCLUSION_EXCLUSION_DEFINED") );
        // The index is fixed at 1 rather than read from the row.
        summary.setIndex( 1 );
        summary.setInterval( resultSet.getString("INTERVAL") );
        summary.setJobID( resultSet.getString("JOB_ID") );
        summary.setJobType( resultSet.getString("JOB_TYPE") );
        summary.setLocalDeletedDirs( resultSet.getInt("LOCAL_DELETED_DIRS") );
        summary.setLocalDeletedFiles( resultSet.getInt("LOCAL_DELETED_FILES") );
        summary.setLocalServer( resultSet.getString("LOCAL_SERVER") );
        summary.setRealtimeMode( resultSet.getBoolean("REALTIME") );
        summary.setRemoteDeletedDirs( resultSet.getInt("REMOTE_DELETED_DIRS") );
        summary.setRemoteDeletedFiles( resultSet.getInt("REMOTE_DELETED_FILES") );
        summary.setRemoteServer( resultSet.getString("REMOTE_SERVER") );
        summary.setSkippedFiles( resultSet.getInt("SKIPPED_FILES") );
        summary.setSourcePath( resultSet.getString("SOURCE_PATH") );
        summary.setStartDate( new Date( resultSet.getLong("START_DATE") ) );
        summary.setTxtLogPath( resultSet.getString("TXT_LOG_PATH") );
        summary.setUploadedFiles( resultSet.getInt("UPLOADED_FILES") );
        summary.setUploadedFolders( resultSet.getInt("UPLOADED_FOLDERS") );
        summary.setUpSize( resultSet.getLong("UPLOAD_SIZE") );
        summary.setWarning( resultSet.getBoolean("HAS_WARNINGS") );
        summary.setNDC( resultSet.getString("NDC") );
        summary.setJobName( resultSet.getString("JOB_NAME") );
        
        return summary;
    }

    
    
    /**
     * Finds the job with jobID among the model's connections and copies its settings and its
     * connection's two ends into a JobStruct. The result map is keyed by jobID and is empty when
     * the job is not found. For run-once schedules it also writes "once_start_time" into the
     * caller's retVal.
     */
    private Map createJobList(String jobID, Map retVal)
    {
        Map jobMap = new HashMap( );
                    
        ModelFactory modelFactory = ModelFactory.getInstance( );
        LanMaster lanMaster = modelFactory.getModel( ).getLanMaster( );
        lanMaster.getComputerMaster( );
        
        Enumeration enu = modelFactory.getModel( ).enumerateConnection( );
        
        Job job = null;
        boolean jobFound = false;
        // jobFound ends the outer walk after the first connection that holds the job, so at most
        // one JobStruct is built.
        while( enu.hasMoreElements( ) && !jobFound )
        {            
            net.almevan.frp.config.model.Connection connection = (net.almevan.frp.config.model.Connection)enu.nextElement( );
            
            Enumeration jobEnum = connection.enumerateJob( );
            
            // Needed because job still refers to the connection's last job after an unmatched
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
            
            // Computer A of the connection is taken as the source and computer B as the
            // destination.
            jobStruct.setSrc_server_key( connection.getComputerAID( ) );
            jobStruct.setSrc_password( job.getSrcPassword( ) );
            
            jobStruct.setDst_server_key( connection.getComputerBID( ) );
            jobStruct.setDst_password( job.getDstPassword( ) );
            
            jobStruct.setJob_type( job.getSyncType( ) );
            jobStruct.setJob_active( job.getJobActive( ) );
        
            Enumeration dirPairEnum = job.enumerateDirectoryPair( );
            // Each directory pair overwrites both paths, so only the last pair remains, and a job
            // without pairs leaves them unset. Share and path are joined with no separator: share
            // "S1" and path "/in" give "S1/in".
            while( dirPairEnum.hasMoreElements( ) )
            {
                DirectoryPair dpair = (DirectoryPair)dirPairEnum.nextElement( );
                jobStruct.setSrc_sourcepath( dpair.getShare1( ) + dpair.getPath1( ) );
                jobStruct.setDst_sourcepath( dpair.getShare2( ) + dpair.getPath2( ) );
            }
            
            jobStruct.setFile_compression( job.getFileCompression( ) );
            jobStruct.setFile_encryption( job.getFileEncryption( ) );
            jobStruct.setReplication_initiator( connection.getWhoConnects( ) );
            // The job must have a daily schedule, because both getters are called on it with no
            // null check.
            jobStruct.setJob_repeat_freq( job.getJobDailySchedule( ).getRunFrequency( ) );
            jobStruct.setJob_repeat_hourmin( job.getJobDailySchedule( ).getInterval( ) );
            // Only the exact, case-sensitive value "ONCE" gets a start time, and the frequency
            // must not be null here.
            if( jobStruct.getJob_repeat_freq( ).equals( "ONCE" ))
            {
                // RepStart goes through DateHolder to epoch milliseconds, and Date.toString then
                // renders it in the server's default time zone.
                DateHolder startOnceHDate = new DateHolder( job.getJobDailySchedule( ).getRepStart( ) );        
                java.util.Date startOnceDate = null; 
                startOnceDate = new java.util.Date( startOnceHDate.getTime( ) );
                retVal.put( "once_start_time", startOnceDate.toString( ) );
            }
                
            // Keyed by the requested jobID, which action's loop compares against getJob_key.
            jobMap.put( jobID, jobStruct );
            jobFound = true;
        }

        return jobMap;
    }
}
