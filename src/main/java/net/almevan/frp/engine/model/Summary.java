/*
 * Collects the counters of one replication run and turns them into a report in plain text or HTML.
 * While the job runs, the engine calls the small mutators to count files and folders sent each
 * way, bytes moved, deletions, skips and delta-sync sizes. It then calls succeeded or failed,
 * which stamp the end time. getSummary builds the report from the counters and from the job
 * settings set through the setters. log_summary writes that report to a Log, along with an XML
 * form of the whole object. Before getSummary runs, startDate, jobType and frequency must be set,
 * because it calls methods on each of them.
 */
package net.almevan.frp.engine.model;

import java.io.Serializable;
import java.util.Date;

import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.util.PrintFormat;

public class Summary implements Serializable {
	
	private static final long serialVersionUID = 2676304811750636928L;
	/**
	 * The delta-sync saving message is shown only when the share of bytes saved is above 0.2, that
	 * is 20% of the handled size.
	 */
	private static final float DSYNC_SAVING_DISPLAY_THRESHOLD = (float)0.2;
	/**
	 * These default labels stay in place unless the setters replace them; getSummary prints only
	 * localServer, as the job initiator.
	 */
	private String localServer 		= "local server";
	private String remoteServer 	= "remote server";
	private boolean isEncrypted 	= false;
	private boolean isCompressed 	= false;
	/**
	 * Stays null until end() runs or getSummary fills it in.
	 */
	private Date endDate;
	/**
	 * Starts as true, so a run counts as completed unless failed() or setCompleted(false) is
	 * called.
	 */
	private boolean completed = true;
	private String jobName, jobID;
	private boolean realtimeMode;
	private String jobType         = null;
	private String sourcePath      = null;
	private String destPath        = null;
	private String frequency       = null;
	private String interval        = null;
	private String NDC             = null;
	private String txtLogPath      = null;
	private boolean warning		= false;
	private boolean errors		= false;
	
	/**
	 * These fields are package-private, so classes in the same package can read or change them
	 * without the accessors.
	 */
	Date startDate;
	int localDeletedFiles  = 0;
	int remoteDeletedFiles = 0;
	int localDeletedDirs  = 0;
	int remoteDeletedDirs = 0;
	int skippedFiles       = 0;
	int downloadedFiles    = 0;
	int uploadedFiles      = 0;
	int downloadedFolders  = 0;
	int uploadedFolders    = 0;
	boolean inclusionExclusionDefined = false;
	long dnSize     = 0;
	long upSize     = 0;
	/**
	 * Bytes actually sent by delta sync; getSummary subtracts this from dsyncHandledFilesTotalSize
	 * to get the saving.
	 */
	long dsyncTransferSize = 0;
	long dsyncHandledFilesTotalSize = 0;
    int index;

    public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Only this constructor sets startDate; with the no-arg constructor, setStartDate must be
	 * called before getSummary, which reads startDate.getTime().
	 */
	public Summary(String jID, String jNm){
		jobID   = jID;
		jobName = jNm;
		startDate = new Date();
		
	}
	
	public Summary() {
	}

	public void localFileDelete(){
		localDeletedFiles++;
	}
	
	/**
	 * Adds num in one step for bulk deletes; the value is not checked, so a negative num lowers
	 * the count.
	 */
	public void localFileDelete(int num){
		localDeletedFiles += num;
	}
	
	public void remoteFileDelete() {
		remoteDeletedFiles++;
	}
	public void remoteFileDelete(int num) {
		remoteDeletedFiles += num;
	}
	
	public void localDirDelete(){
		localDeletedDirs++;
	}
	
	public void remoteDirDelete(){
		remoteDeletedDirs++;
	}
	
	
	public void downloadBytes(long bytes){
		dnSize += bytes;
	}
	
	public void uploadBytes(long bytes){
		upSize += bytes;
	}
	
	public void dsyncTransferBytes(long bytes){
		dsyncTransferSize += bytes;
	}
	
	/**
	 * Builds the denominator of the saving factor that getSummary computes.
	 */
	public void dsyncHandledFile(long fileSize){
		dsyncHandledFilesTotalSize += fileSize;
	}

	
	public void downloadFile(){
		downloadedFiles++;
	}
	public void uploadFile(){
		uploadedFiles++;
	}
	public void downloadFolder(){
		downloadedFolders++;
	}
	public void uploadFolder(){
		uploadedFolders++;
	}
	
	public void skip(){
		skippedFiles++;
	}
	
	/**
	 * Marks the run as not completed and records the end time through end().
	 */
	public void failed() {
		completed = false;
		this.end();
	}
	
	/**
	 * Sets completed back to true even if setCompleted(false) was called earlier, then records the
	 * end time.
	 */
	public void succeeded() {
		completed = true;
		this.end();
	}
	
	public boolean getInclusionExclusionDefined(){
		return inclusionExclusionDefined;
	}
	
	public void setInclusionExclusionDefined(boolean inclusionExclusion){
		inclusionExclusionDefined = inclusionExclusion;
	}
	
	/**
	 * Calls Utils.pause(1000) before taking the end timestamp, so every caller of failed or
	 * succeeded goes through that pause.
	 */
	private void end() {
		Utils.pause(1000);
		endDate = new Date();
	}
	
	/**
	 * Builds the report line by line, using "\n<br>" as the separator for HTML and "\n" for text:
	 * a header with job details, then a table of counts, an optional filter note, the completion
	 * flag, the end time and duration, and an optional delta-sync saving line.
	 */
	public String getSummary(boolean isHTML) {
		String lnSeparator1;
		// If neither succeeded nor failed has run, the end time is stamped here and stored, so
		// later calls report the same end time.
		if (endDate==null) {
			Utils.pause(1000);
			endDate = new Date();
		}
		
		//Calculate TOTAL duration
		int totalDuration = (int)((endDate.getTime() - startDate.getTime())/1000);
		// The seconds are split into h:m:s by integer division; for example, 3725 s gives hours=1,
		// leaving 125, then min=2, leaving sec=5, which prints later as "01:02:05".
		int hours = totalDuration/3600;
		totalDuration = totalDuration - (hours*3600);
	    int min = totalDuration/60;
	    totalDuration = totalDuration - (min*60);
	    int sec = totalDuration; 
	    
		StringBuffer strSummary = new StringBuffer();
		lnSeparator1 = (isHTML ? "\n<br>" : "\n");
		
		strSummary.append("Replication started ");
		strSummary.append(startDate);
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Job Name: ").toString());
		strSummary.append(jobName);
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Job ID: ").toString());
		strSummary.append(jobID);

		strSummary.append(new StringBuffer().append(lnSeparator1).append("Job Type: ").toString());
		// Maps the job type code to a label; a code other than C, M, 1W or 2W leaves the label
		// empty, and jobType must not be null.
		if (jobType.equals("C"))
			strSummary.append("Copy");
		else if (jobType.equals("M"))
			strSummary.append("Move");
		else if (jobType.equals("1W"))
			strSummary.append("1-Way Mirror");
		else if (jobType.equals("2W"))
			strSummary.append("2-Way Mirror");
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Execution mode: ").toString());
		if (realtimeMode)
			strSummary.append("REAL-TIME");
		else
			strSummary.append("DIR-WALK");

		if (isEncrypted) 
			strSummary.append(new StringBuffer().append(lnSeparator1).append("Encryption enabled").toString());
		
		if (isCompressed)
			strSummary.append(new StringBuffer().append(lnSeparator1).append("Compression enabled").toString());

		strSummary.append(new StringBuffer().append(lnSeparator1).append("Source Path: ").toString());
		strSummary.append(sourcePath);
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Destination Path: ").toString());
		strSummary.append(destPath);

		strSummary.append(new StringBuffer().append(lnSeparator1).append("Job Initiator: ").toString());
		strSummary.append(localServer);
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Frequency: ").toString());
		strSummary.append(frequency);
		
		// The run interval is printed only when the frequency text contains "repeat" in any letter
		// case, e.g. "Repeat hourly".
		if ((frequency.toLowerCase()).indexOf("repeat")>-1){
			strSummary.append(new StringBuffer().append(lnSeparator1).append("Run Interval: ").toString());
			strSummary.append(interval);
		}
		strSummary.append(lnSeparator1); //insert a blank line
		if (isHTML) {
			String colHeadingTag ="<td class=\"listDataTD\"><span class=\"listFont\">";
			String cellDataTag = "<td align=\"right\" class=\"listDataTD\"><span class=\"listFont\">";
			// Downloads go in the SOURCE row and uploads in the DESTINATION row; KBytes is
			// bytes/1024 truncated, so 5000 bytes shows as 4.
			strSummary.append(new StringBuffer().append(lnSeparator1).append("<table border=\"1\" width=\"50%\" cellspacing=\"0\" cellpadding=\"0\">\n").toString());
			strSummary.append("<tr>\n");
			strSummary.append(new StringBuffer().append(colHeadingTag).append("&nbsp</td>\n").toString());
			strSummary.append(new StringBuffer().append(colHeadingTag).append("#Files</td>\n").toString());
			strSummary.append(new StringBuffer().append(colHeadingTag).append("#Folders</td>\n").toString());
			strSummary.append(new StringBuffer().append(colHeadingTag).append("KBytes</td>\n").toString());
			// The #Deleted column shows only file deletions; the directory deletion counters are
			// not printed in either format.
			strSummary.append(new StringBuffer().append(colHeadingTag).append("#Deleted</td>\n").toString());
			strSummary.append("</tr>\n");
			
			strSummary.append("<tr>\n");
			strSummary.append(new StringBuffer().append(colHeadingTag).append("Sent to SOURCE:</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(downloadedFiles).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(downloadedFolders).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(dnSize/1024).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(localDeletedFiles).append("</td>\n").toString());
			strSummary.append("</tr>\n");

			strSummary.append("<tr>\n");
			strSummary.append(new StringBuffer().append(colHeadingTag).append("Sent to DESTINATION:</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(uploadedFiles).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(uploadedFolders).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(upSize/1024).append("</td>\n").toString());
			strSummary.append(new StringBuffer().append(cellDataTag).append(remoteDeletedFiles).append("</td>\n").toString());
			strSummary.append("</tr>\n");
			strSummary.append( "</table>\n");
		}
		else {
			// Each value is right-aligned in a 10-character field, and the row labels are padded
			// to 21 characters so the columns line up under the header.
			int col = 10;
			PrintFormat nf = new PrintFormat("%" + col + "d");
		    PrintFormat tf = new PrintFormat("%" + col + "s");
		    strSummary.append(new StringBuffer().append(lnSeparator1).append("                     ").append(tf.form("#Files")).append(tf.form("#Folders")).append(tf.form("Kbytes")).append(tf.form("#Deleted")).toString());
		    strSummary.append(new StringBuffer().append(lnSeparator1).append("Sent to SOURCE:      ").append( nf.form(downloadedFiles)).append(nf.form(downloadedFolders)).append(nf.form(dnSize/1024)).append(nf.form(localDeletedFiles)).toString());
		    strSummary.append(new StringBuffer().append(lnSeparator1).append("Sent to DESTINATION: ").append(nf.form(uploadedFiles)).append(nf.form(uploadedFolders)).append(nf.form(upSize/1024)).append(nf.form(remoteDeletedFiles)).toString());
			strSummary.append(lnSeparator1);
		}
		
		// This note tells the reader that the counts cover only the files matched by the job's
		// inclusion and exclusion rules.
		if (inclusionExclusionDefined) {
			String msg = "* statistic are based on inclusion and exclusions defined for this job";
			if (isHTML)
				strSummary.append(new StringBuffer().append(lnSeparator1).append("<b>").append(msg).append("</b>").toString());
			else
				strSummary.append(new StringBuffer().append(lnSeparator1).append(msg).toString());
			strSummary.append(lnSeparator1);
		}
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Replication Completed - ").toString());
		if (isHTML) 
			strSummary.append(((completed==true)? "<b>YES</b>" : "<b>NO</b>"));
		else
			strSummary.append(((completed==true)? "** YES **" : "** NO **"));
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Replication ended ").toString());
		strSummary.append(endDate);
		
		strSummary.append(new StringBuffer().append(lnSeparator1).append("Total Time: ").toString());
		
	    String strHours, strMin, strSec;
	    // Each part is zero-padded to two digits; hours of 100 or more print in full, e.g. "123".
	    strHours = (hours<10?"0"+hours:String.valueOf(hours));
	    strMin = (min< 10?"0"+min  :String.valueOf(min));
	    strSec = (sec<10?"0"+sec  :String.valueOf(sec));
	    strSummary.append(new StringBuffer().append(strHours).append(":").append(strMin).append(":").append(strSec).toString());
		
	    // Both sizes must be nonzero, which avoids dividing by zero. If more bytes were sent than
	    // were handled, the saving and factor are negative and nothing is printed.
	    if ((this.dsyncHandledFilesTotalSize != 0) && (this.dsyncTransferSize != 0)) {
	    	long dsyncBytesSaving = this.dsyncHandledFilesTotalSize - this.dsyncTransferSize;
	    	// Saving factor example: handled 10,000,000 and transferred 2,000,000 give a saving of
	    	// 8,000,000 and a factor of 0.8, which is above the threshold.
	    	float dsyncSavingFactor = (((float)dsyncBytesSaving/(float)this.dsyncHandledFilesTotalSize));
	    	if (dsyncSavingFactor > DSYNC_SAVING_DISPLAY_THRESHOLD) {
	    		String dsyncBytesSavingStr;
	    		// The unit is chosen by size, with divisors 1024, 1024000 and 1024000000; the
	    		// 8,000,000 example falls in the MB branch, and 8000000/1024000 truncates to "7
	    		// MB".
	    		if (dsyncBytesSaving < 1024) { //less than 1 KB
	    			dsyncBytesSavingStr = new StringBuffer().append(dsyncBytesSaving).append(" Bytes").toString();
	    		} else if (dsyncBytesSaving < 1024000) { //less than 1 MB
	    			dsyncBytesSavingStr = new StringBuffer().append(dsyncBytesSaving/1024).append(" KB").toString();
	    		} else if (dsyncBytesSaving < 1024000000){
	    			dsyncBytesSavingStr = new StringBuffer().append(dsyncBytesSaving/1024000).append(" MB").toString();
	    		} else if (dsyncBytesSaving < 1024000000000L) { //less than 1 TB
	    			dsyncBytesSavingStr = new StringBuffer().append(dsyncBytesSaving/1024000000).append(" GB").toString();
	    		} else {
	    			// Savings of 1024000000000 bytes or more are shown as a raw byte count.
	    			dsyncBytesSavingStr = new StringBuffer().append(dsyncBytesSaving).append(" Bytes").toString();
	    		}
	    		// Formats the percentage with two decimals, so the factor 0.8 prints as "80.00".
	    		PrintFormat nf = new PrintFormat("%.02f");
	    		String dsyncSavingMsg = new StringBuffer().append("FRP efficiencies including Bit Level saved you ").append(dsyncBytesSavingStr).append(" of transfer ").append("(").append(nf.form(dsyncSavingFactor*100)).append("%)").toString();
	    		strSummary.append(lnSeparator1);
	    		if (isHTML)
	    			strSummary.append(new StringBuffer().append(lnSeparator1).append("<b>").append(dsyncSavingMsg).append("</b>").toString());
	    		else
	    			strSummary.append(new StringBuffer().append(lnSeparator1).append("** ").append(dsyncSavingMsg).append(" **").toString());
	    	}
	    }
	    
		// Ends with a plain '\n' in both formats; only the text format adds the underscore rule
		// after it.
		strSummary.append('\n');
		if (!isHTML ){
			strSummary.append("___________________________________________\n");
		}
		return strSummary.toString();
	}
	
	/**
	 * An error while building the XML is logged, and the XML then stays an empty string, but the
	 * text summary is still logged. A completed run logs both the text and the XML at info level.
	 * A run that did not complete logs only the text, at error level.
	 */
	public void log_summary(Log _log){
		String summary, summaryXML;
		
			   summaryXML = "";
			   try {
				  summaryXML = Utils.getObjectAsXML(this);
			   }catch(Exception e) {
				  _log.error(e.getMessage());
			   }
			   
			   // Uses the text format; if the run has not ended yet, this call also stamps
			   // endDate.
			   summary = this.getSummary(false);	
			   if (completed)
			   {
					_log.info("\n" + summary);
					_log.info(summaryXML);
			   }
			   else{
				   _log.error(summary);
			   }
	}
	
	public String getDestPath() {
		return destPath;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getJobType() {
		return jobType;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setDestPath(String string) {
		destPath = string;
	}

	public void setFrequency(String string) {
		frequency = string;
	}

	public void setJobType(String string) {
		jobType = string;
	}

	public void setSourcePath(String string) {
		sourcePath = string;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String string) {
		interval = string;
	}

	/**
	 * Writes the same field as setEncrypted.
	 */
	public void setJobEncryption(boolean b) {
		isEncrypted = b;
	}

	/**
	 * Writes the same field as setCompressed.
	 */
	public void setJobCompression(boolean b) {
		isCompressed = b;
	}

	public String getLocalServer() {
		return localServer;
	}

	public String getRemoteServer() {
		return remoteServer;
	}

	public void setLocalServer(String string) {
		localServer = string;
	}

	public void setRemoteServer(String string) {
		remoteServer = string;
	}

	public int getDownloadedFiles() {
		return downloadedFiles;
	}

	public int getDownloadedFolders() {
		return downloadedFolders;
	}

	public int getUploadedFiles() {
		return uploadedFiles;
	}

	public int getUploadedFolders() {
		return uploadedFolders;
	}

	public long getUpSize() {
		return upSize;
	}

	/**
	 * These directory deletion counters can be set or incremented, but getSummary never prints
	 * them.
	 */
	public void setLocalDeletedDirs(int i) {
		localDeletedDirs = i;
	}

	public void setRemoteDeletedDirs(int i) {
		remoteDeletedDirs = i;
	}

	public int getLocalDeletedFiles() {
		return localDeletedFiles;
	}

	public int getRemoteDeletedFiles() {
		return remoteDeletedFiles;
	}

	public boolean getCompleted() {
		return completed;
	}

	/**
	 * Replaces the flag that succeeded and failed set; a later call to either of them overrides
	 * this value.
	 */
	public void setCompleted(boolean b) {
		completed = b;
	}

	public long getDnSize() {
		return dnSize;
	}

	public void setDnSize(long l) {
		dnSize = l;
	}

	public long getDsyncHandledFilesTotalSize() {
		return dsyncHandledFilesTotalSize;
	}

	public void setDsyncHandledFilesTotalSize(long l) {
		dsyncHandledFilesTotalSize = l;
	}

	public long getDsyncTransferSize() {
		return dsyncTransferSize;
	}

	public void setDsyncTransferSize(long sizel) {
		dsyncTransferSize = sizel;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * A date set here before getSummary runs is used as-is and is not replaced by the automatic
	 * stamp.
	 */
	public void setEndDate(Date date) {
		endDate = date;
	}

	public boolean getCompressed() {
		return isCompressed;
	}

	public void setCompressed(boolean b) {
		isCompressed = b;
	}

	public boolean getEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean b) {
		isEncrypted = b;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String string) {
		jobID = string;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String string) {
		jobName = string;
	}

	public int getSkippedFiles() {
		return skippedFiles;
	}

	public void setSkippedFiles(int i) {
		skippedFiles = i;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date date) {
		startDate = date;
	}

	public void setDownloadedFiles(int i) {
		downloadedFiles = i;
	}

	public void setDownloadedFolders(int i) {
		downloadedFolders = i;
	}

	public void setLocalDeletedFiles(int i) {
		localDeletedFiles = i;
	}

	public void setRemoteDeletedFiles(int i) {
		remoteDeletedFiles = i;
	}

	public void setUploadedFiles(int i) {
		uploadedFiles = i;
	}

	public void setUploadedFolders(int i) {
		uploadedFolders = i;
	}

	public void setUpSize(long i) {
		upSize = i;
	}

	public String getTxtLogPath() {
		return txtLogPath;
	}

	public void setTxtLogPath(String txtLogPath) {
		this.txtLogPath = txtLogPath;
	}

	public boolean getRealtimeMode() {
		return realtimeMode;
	}

	public void setRealtimeMode(boolean realtimeMode) {
		this.realtimeMode = realtimeMode;
	}

	public boolean getWarning() {
		return warning;
	}

	/**
	 * Returns the same field as getCompressed.
	 */
	public boolean isCompressed() {
		return isCompressed;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setWarning(boolean more) {
		warning = more;
	}

	public String getNDC() {
		return NDC;
	}

	public void setNDC(String string) {
		NDC = string;
	}

	public boolean getErrors() {
		return errors;
	}

	public void setErrors(boolean more) {
		errors = more;
	}

	/**
	 * @return the localDeletedDirs
	 */
	public int getLocalDeletedDirs() {
		return localDeletedDirs;
	}

	/**
	 * @return the remoteDeletedDirs
	 */
	public int getRemoteDeletedDirs() {
		return remoteDeletedDirs;
	}	
	
}
