/*
 * Handles requests from the job edit page and keeps the job under edit as a JobStruct in the HTTP
 * session. action first copies view settings such as refreshRate, scheduledjob_id and server into
 * the session. Then, depending on the action parameter, it loads an existing job from the model
 * into a fresh JobStruct, starts a blank one, copies form fields into the session struct, or
 * changes the model directly and saves it. verify checks the first form page on "next" and records
 * each action as prev_action, which later decides whether a duplicate job name counts as an error.
 */
package net.almevan.frp.config.web.handlers;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.log.Log;
import net.almevan.util.DateHolder;
import net.almevan.util.UIDGenerator;

/**
 * Backs the job edit page. The job being edited lives in the session under "CURRENT_JOB". The
 * "action" parameter picks one of: add, edit, delete, disable, next, Schedule, Next:Schedule or
 * Advanced.
 */
public class EditJobActionHandler implements ActionHandler
{
    private Log log = Log.getLogFor(getClass());

    /**
     * Returns an empty map on every path, so its results reach the caller only through session
     * attributes and model saves. The model is read only when a non-blank action is given.
     */
    public Map action(Map requestParams, HttpSession httpSession)
            throws ConfigException
    {
        Map retVal = new HashMap();

        // Logs every request parameter at debug level. A failing cast or lookup for one parameter
        // is swallowed, so logging never stops the request.
        Iterator paramIterator = requestParams.keySet().iterator();

        while (paramIterator.hasNext()) {
            try {
                String key = (String) paramIterator.next();
                String value = (String) requestParams.get(key);
                // password values are masked so they never reach the log
                log.debug("EditJob Parameter:"+key+"="+(key.indexOf("password") != -1 ? "****" : value));
            } catch (Exception e) {};
        }

        if (requestParams.get("refreshRate") != null) {
            httpSession.setAttribute("refreshRate",
                    requestParams.get("refreshRate"));
        }

        if (requestParams.get("scheduledjob_id") != null) {
            httpSession.setAttribute("scheduledjob_id",
                    requestParams.get("scheduledjob_id"));
        }
        // The server filter persists across requests. A new value replaces it, and when none was
        // ever set it starts as an empty string, so the attribute is never left null after this
        // point.
        if (requestParams.get("server") != null) {
            String viewBy = requestParams.get("server").toString();
            httpSession.setAttribute("server", viewBy);
        } else {
            if (httpSession.getAttribute("server") == null)
                httpSession.setAttribute("server", "");
        }

        if ((requestParams.get("action") != null) &&
                (requestParams.get("action").toString().length() > 0)) {
            ModelFactory modelFactory = null;

            String action = null;
            Connection frpConnection = null;
            Job job = null;


            modelFactory = ModelFactory.getInstance();

            Model model = modelFactory.getModel();

            LanMaster lanMaster = model.getLanMaster();
            lanMaster.getComputerMaster();
            Connection[] connections = model.getConnection();


            action = requestParams.get("action").toString().trim();

            // Only actions outside this list, such as edit, delete and disable, look up a stored
            // job. They need scheduledjob_id in the form connectionID~jobID; for example "C1~J7"
            // gives connection C1 and job J7. Both IDs are matched ignoring case.
            if (
                    !(action.equalsIgnoreCase("add")) && !(action.equalsIgnoreCase("next")) &&
                            !(action.equalsIgnoreCase("Schedule")) &&
                            !(action.equalsIgnoreCase("Next:Schedule")) &&
                            !(action.equalsIgnoreCase("Advanced"))) {
                String scheduledJobID = (String) requestParams.get("scheduledjob_id");
                StringTokenizer stringTokenizer = new StringTokenizer(scheduledJobID, "~");
                String comp2compID = stringTokenizer.nextToken();
                String jobID = stringTokenizer.nextToken();
                frpConnection = null;
                job = null;
                Job[] jobs;
                // The outer loop stops once a job matches, so frpConnection is left pointing at
                // the connection that owns that job. The delete and edit branches rely on this.
                for (int i = 0;
                     ((i < connections.length) && (job == null));
                     i++) {
                    frpConnection = connections[i];
                    jobs = frpConnection.getJob();
                    for (int j = 0; j < jobs.length; j++)
                        if ((jobs[j].getConnectionID()
                                .equalsIgnoreCase(comp2compID) &&
                                (jobs[j].getJobID()
                                        .equalsIgnoreCase(jobID)))) {
                            job = jobs[j];
                            break;
                        }
                }
            }
            // Delete removes the job from its owning connection and then persists the whole model.
            if (action.equalsIgnoreCase("delete")) {
                frpConnection.removeJob(job);
                modelFactory.save();
            } else if (action.equalsIgnoreCase("edit")) {
                JobDailySchedule jobDailySchedule;
                DateHolder dateHolderExceptDuration;
                DateHolder dateHolderExceptEnd;
                DateHolder dateHolderExceptStart;
                String interval;
                String hour;
                String key;
                DateHolder dateHolderInterval;
                DateHolder dateHolderRepStart;
                // Only the first directory pair of the job feeds the form.
                DirectoryPair directoryPair = job.getDirectoryPair(0);
                JobStruct jobStruct = new JobStruct();
                jobStruct.setJob_name(job.getJobName());
                jobStruct.setBandwidth_throttling(job.getBandwidthThrottling());
                jobStruct.setConnectionIP(frpConnection.getConnectionIP());
                jobStruct.setConnectionPort(frpConnection.getConnectionPort());
                // Passwords are never loaded back into the form, so both start empty.
                jobStruct.setDst_password("");
                // Server keys use the LAN~computer form that verify splits on the tilde. The
                // destination key is built from LAN 2 and computer B, and the source key from LAN
                // 1 and computer A.
                jobStruct.setDst_server_key(frpConnection.getLan2ID() +
                        "~" + frpConnection.getComputerBID());
                jobStruct.setDst_sourcepath(directoryPair.getPath2());
                jobStruct.setDst_share_key(directoryPair.getShare2());
                jobStruct.setFile_compression(job.getFileCompression());
                jobStruct.setFile_encryption(job.getFileEncryption());
                jobStruct.setItems_to_exclude(directoryPair.getItemsToExclude());
                jobStruct.setItems_to_include(directoryPair.getItemsToInclude());
                jobStruct.setJob_active(job.getJobActive());
                jobDailySchedule = job.getJobDailySchedule();

                // The pause duration is split into hours and minutes. The pause start and end
                // times below are split into an hour, a minute and an AM/PM marker.
                dateHolderExceptDuration = new DateHolder(
                        jobDailySchedule.getPauseDuration());


                jobStruct.setJob_except_duration_hour(
                        dateHolderExceptDuration.getHourInDay());


                jobStruct.setJob_except_duration_min(
                        dateHolderExceptDuration.getMinute());

                dateHolderExceptEnd = new DateHolder(jobDailySchedule.getPauseEnd());


                jobStruct.setJob_except_end_ampm(dateHolderExceptEnd.getAMPM());
                jobStruct.setJob_except_end_hour(dateHolderExceptEnd.getHour());
                jobStruct.setJob_except_end_min(dateHolderExceptEnd.getMinute());

                dateHolderExceptStart = new DateHolder(
                        jobDailySchedule.getPauseStart());

                jobStruct.setJob_run_exception(jobDailySchedule.getPauseEnabled());

                jobStruct.setJob_except_start_ampm(
                        dateHolderExceptStart.getAMPM());

                jobStruct.setJob_except_start_hour(
                        dateHolderExceptStart.getHour());

                jobStruct.setJob_except_start_min(
                        dateHolderExceptStart.getMinute());


                jobStruct.setJob_freq_type(jobDailySchedule.getRunFrequency());
                jobStruct.setJob_key(job.getJobID());

                // The repeat interval is shown in hours (H), or in minutes (M) when its hour part
                // is "0". For example, hour 0 with minute 30 becomes M with frequency 30.
                dateHolderInterval = new DateHolder(jobDailySchedule.getInterval());
                interval = dateHolderInterval.getHourInDay();
                jobStruct.setJob_repeat_hourmin("H");

                if (interval.equalsIgnoreCase("0")) {
                    jobStruct.setJob_repeat_hourmin("M");
                    interval = dateHolderInterval.getMinute();
                } else {
                    // An hour-based interval whose minute part is "59" is shown as 24; for
                    // example, hour 23 with minute 59 becomes 24.
                    String min_t = dateHolderInterval.getMinute();
                    if ("59".equals(min_t))
                        interval = "24";
                }

                jobStruct.setJob_repeat_freq(interval);
                // Each scheduled day number n becomes the entry job_run_on_n mapped to "n". For
                // example, days {1, 3} give job_run_on_1=1 and job_run_on_3=3, and a repeated day
                // collapses to one entry.
                int[] days = jobDailySchedule.getDayNum();
                Map jobRunOn = new HashMap();

                for (int i = 0; i < days.length; i++) {
                    key = "job_run_on_" + days[i];
                    jobRunOn.put(key, Integer.toString(days[i]));
                }
                jobStruct.setJob_run_on(jobRunOn);

                dateHolderRepStart = new DateHolder(jobDailySchedule.getRepStart());

                // An hour of "0" is shown as 12, as on a 12-hour clock, so 0:15 AM becomes 12:15
                // AM. The AM/PM marker is set the same way in both branches.
                hour = dateHolderRepStart.getHour();
                if (hour.equals("0")) {
                    hour = "12";
                    jobStruct.setJob_start_hour(hour);
                    jobStruct.setJob_start_ampm(dateHolderRepStart.getAMPM());
                } else {
                    jobStruct.setJob_start_hour(dateHolderRepStart.getHour());
                    jobStruct.setJob_start_ampm(dateHolderRepStart.getAMPM());
                }

                jobStruct.setJob_start_day(dateHolderRepStart.getDay());
                jobStruct.setJob_start_min(dateHolderRepStart.getMinute());
                // The month from DateHolder is raised by one before display, so "0" becomes "1". A
                // non-numeric month would throw NumberFormatException here.
                jobStruct.setJob_start_month(String.valueOf(Integer.parseInt(
                        dateHolderRepStart.getMonth()) + 1));

                jobStruct.setJob_start_year(dateHolderRepStart.getYear());
                jobStruct.setJob_type(directoryPair.getWithDelete());
                jobStruct.setSrc_password("");
                jobStruct.setSrc_server_key(frpConnection.getLan1ID() +
                        "~" + frpConnection.getComputerAID());
                jobStruct.setConnectionID(
                        frpConnection.getConnectionID());

                jobStruct.setSrc_sourcepath(directoryPair.getPath1());
                jobStruct.setSrc_share_key(directoryPair.getShare1());


                jobStruct.setUse_bandwidth_throttling(job.getUseBandwidthThrottling());
                jobStruct.setMax_download_rate(job.getMaxDownloadRate());
                jobStruct.setMax_upload_rate(job.getMaxUploadRate());

                jobStruct.setReplication_initiator(
                        frpConnection.getWhoConnects());
                // A job loaded from the model counts as already having a verified schedule, and
                // the advanced handler checks this flag before finishing.
                jobStruct.setScheduleVerified(true);
                httpSession.setAttribute("CURRENT_JOB", jobStruct);
                // Edit returns at once and skips the final return.
                return retVal;
            } else if (action.equalsIgnoreCase("add")) {
                JobStruct jobStruct = new JobStruct();
                // A new job gets a freshly generated key and starts active. Every other field is
                // left for the following form pages to fill.
                jobStruct.setMode("ADD_MODE");
                jobStruct.setJob_key(new UIDGenerator()
                        .generateUIDFor("Job"));
                jobStruct.setJob_active("Y");
                httpSession.setAttribute("CURRENT_JOB", jobStruct);
            } else if (action.equalsIgnoreCase("Advanced")) {
                // Advanced, Schedule, next and Next:Schedule all copy the first-page fields into
                // the session struct, which must already be there.
                updateJobStruct(requestParams, httpSession);
            } else if (action.equalsIgnoreCase("Schedule") || action.equalsIgnoreCase("next") ||
                    action.equalsIgnoreCase("Next:Schedule")) {
                updateJobStruct(requestParams, httpSession);
            } else if (action.equalsIgnoreCase("disable")) {
                // Disable toggles the active flag: Y becomes N, and any other value becomes Y. The
                // model is then saved immediately.
                if (job.getJobActive().equals("Y"))
                    job.setJobActive("N");
                else
                    job.setJobActive("Y");
                modelFactory.save();

            }

        } else {
            // With no action, the request only refreshes server selections. Choosing a source
            // server also copies the rest of the first-page fields, while a destination server
            // updates only its own key. The session struct must already exist.
            JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
            String srcServerKey = (String) requestParams.get("src_server_key");
            if (srcServerKey != null && !"".equals(srcServerKey)) {
                jobStruct.setSrc_server_key(srcServerKey);
                updateJobStruct(requestParams, httpSession);
            }
            String dstServerKey = (String) requestParams.get("dst_server_key");
            if (dstServerKey != null && !"".equals(dstServerKey)) {
                jobStruct.setDst_server_key(dstServerKey);
            }

        }
        return retVal;
    }

    /**
     * Overwrites the first-page fields of the session struct with the request values, so a missing
     * parameter sets its field to null. The exception is job_active, which defaults to N.
     */
    void updateJobStruct(Map requestParams, HttpSession httpSession) {
        String jobName = (String) requestParams.get("job_name");
        String srcServerKey = (String) requestParams.get("src_server_key");
        String jobActive = (String) requestParams.get("job_active");
        jobActive = (jobActive == null) ? "N" : jobActive;
        String dstSourcePath = (String) requestParams.get("dst_sourcepath");
        String dstServerKey = (String) requestParams.get("dst_server_key");
        String srcSourcePath = (String) requestParams.get("src_sourcepath");
        String srcPassword = (String) requestParams.get("src_password");
        String dstPassword = (String) requestParams.get("dst_password");
        String jobType = (String) requestParams.get("job_type");


        // The struct is changed in place and must already be in the session, where add or edit
        // places it.
        JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");

        jobStruct.setJob_active(jobActive);
        jobStruct.setJob_name(jobName);
        jobStruct.setSrc_server_key(srcServerKey);
        jobStruct.setSrc_sourcepath(srcSourcePath);
        jobStruct.setDst_server_key(dstServerKey);
        jobStruct.setDst_sourcepath(dstSourcePath);
        jobStruct.setSrc_password(srcPassword);
        jobStruct.setDst_password(dstPassword);
        jobStruct.setJob_type(jobType);


    }

    /**
     * Returns a localized error message, or null when the request may proceed. Only the next
     * action is checked. A failed check returns before the action is stored as prev_action, so
     * prev_action records only actions that passed.
     */
    public Object verify(Map requestParams, HttpSession httpSession) {
        String retVal = null;

        Configurator configurator =
                Configurator.getInstance();
        Locale locale =
                configurator.getLocale();
        if (requestParams.get("action") != null) {
            String action = (String) requestParams.get("action");
            if (action.equalsIgnoreCase("next")) {

                String srcLanID = null;
                String dstLanID = null;

                String srcServerKey = (String) requestParams.get("src_server_key");
                String dstServerKey = (String) requestParams.get("dst_server_key");

                // Only the LAN part of each server key, the text before the first tilde, is used.
                // An empty or absent key leaves that LAN ID null.
                if (srcServerKey != null && !"".equals(srcServerKey)) {
                    StringTokenizer stringTokenizer = new StringTokenizer(srcServerKey, "~");
                    srcLanID = stringTokenizer.nextToken();
                }

                if (dstServerKey != null && !"".equals(dstServerKey)) {
                    StringTokenizer stringTokenizer = new StringTokenizer(dstServerKey, "~");
                    dstLanID = stringTokenizer.nextToken();
                }
                String local_lan_id = ConfigurationFactory.getInstance()
                        .getConfiguration().getGlobal().getLAN_ID();


                // At least one end of the job must be on the local LAN. equalsIgnoreCase against a
                // null LAN ID is false, so a missing key counts as not local.
                if (!local_lan_id.equalsIgnoreCase(srcLanID) &&
                        !local_lan_id.equalsIgnoreCase(dstLanID)) {
                    ResourceBundle bundle = ResourceBundle.
                            getBundle("Message", locale);
                    return bundle.
                            getString("editjob.local_lan_err");
                }

                ResourceBundle bundle = ResourceBundle.
                        getBundle("Message", locale);
                String srcSourcePath = (String) requestParams.get("src_sourcepath");
                String dstSourcePath = (String) requestParams.get("dst_sourcepath");

                // Paths containing .. are rejected before being resolved to absolute form against
                // the server's working directory.
                if (srcSourcePath.indexOf("..") != -1)
                    return bundle.getString("editjob.src_rel_path");
                if (dstSourcePath.indexOf("..") != -1)
                    return bundle.getString("editjob.dst_rel_path");
                File f = new File(srcSourcePath);
                srcSourcePath = f.getAbsolutePath();
                f = new File(dstSourcePath);
                dstSourcePath = f.getAbsolutePath();


                // Source and destination are compared as server key plus absolute path, ignoring
                // case, so the same folder on the same server cannot be both ends of a job. For
                // example, key 1~A with path C:\data on both sides gives the src_equals_dst
                // message.
                String src_url = "" + srcServerKey + srcSourcePath;
                String dst_url = "" + dstServerKey + dstSourcePath;
                if (src_url.equalsIgnoreCase(dst_url))
                    return bundle
                            .getString("editjob.src_equals_dst");


                // Duplicate job names are checked only when the previous action was add, so a job
                // being edited may keep its own name. The name is compared, ignoring case, against
                // every job of every connection.
                String prevAction = (String) httpSession.getAttribute("prev_action");

                if (prevAction.equalsIgnoreCase("add")) {

                    String jobName = (String) requestParams.get("job_name");
                    Model model = ModelFactory.getInstance().getModel();

                    Enumeration connections = model.enumerateConnection();
                    while (connections.hasMoreElements()) {
                        Connection connection = (Connection) connections.nextElement();
                        Enumeration jobs = connection.enumerateJob();
                        while (jobs.hasMoreElements()) {
                            Job job = (Job) jobs.nextElement();
                            if (job.getJobName().equalsIgnoreCase(jobName))
                                return bundle.
                                        getString("editjob.name_err");
                        }
                    }
                }
            }
            httpSession.setAttribute("prev_action", action);
        }

        return retVal;
    }
}
