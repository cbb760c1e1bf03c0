/*
 * Handles the advanced job page, which finishes creating or editing the job held in the session as
 * CURRENT_JOB. verify first copies the advanced form fields into that struct, filling in defaults.
 * Then, on finish for an active job, it checks throttle rates, the schedule flag and the
 * connection settings, and passes source and destination to JobValidator. action, on finish, saves
 * the struct and marks the job as Initializing in JobStatus.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.JobValidator;
import net.almevan.log.Log;

public class EditJobAdvancedActionHandler implements ActionHandler
{
    Log log = Log.getLogFor(getClass());

    /**
     * Returns an empty map. Any action other than finish leaves the session struct and stored jobs
     * untouched.
     */
    public Map action(Map requestParams, HttpSession httpSession)
            throws ConfigException
    {
        Map retVal = new HashMap();

        if (requestParams.get("action") != null) {
            String action = requestParams.get("action").toString().trim();
            JobStruct jobStruct = (JobStruct)httpSession.getAttribute("CURRENT_JOB");
            if(action.equalsIgnoreCase("finish")){
                // The status entry is keyed by the job key and starts with STATUS Initializing and
                // an empty NEXT_REPL.
                jobStruct.save();
                Map status = new HashMap();
                status.put("STATUS", "Initializing");
                status.put("NEXT_REPL", "");
                JobStatus.getInstance().setStatus(jobStruct.getJob_key(), status);

            }
        }

        return retVal;
    }

    /**
     * Returns a localized message for the first failed check, the JobValidator result, or null
     * when everything passes. Inactive jobs and actions other than finish skip validation, though
     * their form fields are still copied into the struct.
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        Object retVal = null;

        Configurator configurator =
                Configurator.getInstance();
        Locale locale =
                configurator.getLocale();
        ResourceBundle bundle = ResourceBundle.
                getBundle("Message", locale);

        JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
        if (requestParams.get("action") != null) {
                                // Copying runs before the reads below, so every value read from
                                // the struct reflects this request, with defaults filled in for
                                // absent fields.
                                verifyParams(requestParams, httpSession);

                    String
                            replicationInitiator =
                            jobStruct.getReplication_initiator();


           String fileCompression = jobStruct.getFile_compression();
            String fileEncryption = jobStruct.getFile_encryption();
            String itemsToInclude =jobStruct.getItems_to_include();
            String itemsToExclude = jobStruct.getItems_to_exclude();

            String connectionIP = jobStruct.getConnectionIP();
            String connectionPort = jobStruct.getConnectionPort();

            String useBandwithThrottling = jobStruct.getUse_bandwidth_throttling();
            String bandwithTrottling = jobStruct.getBandwidth_throttling();
            String  maxUploadRate = jobStruct.getMax_upload_rate();
            String maxDownloadRate = jobStruct.getMax_download_rate();

            String action = requestParams.get("action").toString().trim();

            if (action.equalsIgnoreCase("finish")) {
                if(jobStruct.getJob_active().equalsIgnoreCase("Y")){
                log.debug("Validating Job");
                // Rates are checked only when throttling is on, and after verifyParams they are
                // never null. Long.decode accepts decimal, hex and octal text, so 0x10 reads as 16
                // and 010 as 8. A negative or unparsable rate gives the throttle_num message.
                if("Y".equalsIgnoreCase(useBandwithThrottling)){
                if(maxUploadRate != null){
                    long rateInt = 0;
                    try{
                        rateInt = Long.decode(maxUploadRate).longValue();
                        if(rateInt < 0){
                            retVal = bundle.
                            getString("editjobadv.throttle_num");
                            return retVal;
                        }

                    } catch (NumberFormatException e){
                        retVal = bundle.
                        getString("editjobadv.throttle_num");
                        return retVal;
                    }
                }

                if(maxDownloadRate != null){
                                    long rateInt = 0;
                                    try{
                                        rateInt = Long.decode(maxDownloadRate).longValue();
                                        if(rateInt < 0){
                                            retVal = bundle.
                                            getString("editjobadv.throttle_num");
                                            return retVal;
                                        }

                                    } catch (NumberFormatException e){
                                        retVal = bundle.
                                        getString("editjobadv.throttle_num");
                                        return retVal;
                                    }
                                }

                }
                // The schedule flag is set when an existing job is loaded for editing; without it
                // the job cannot finish.
                if (!jobStruct.isScheduleVerified()) {
                    retVal = bundle.
                             getString("editjobadv.missing_sched");
                    return retVal;
                }

                     String local_lan_id = ConfigurationFactory.getInstance()
                                                      .getConfiguration().getGlobal().getLAN_ID();
                     // Source and destination computers are looked up by the LAN and computer IDs
                     // held in the struct.
                     String srcLanID = jobStruct.getSrc_LanID();
                     String srcCompID = jobStruct.getSrc_CompID();
                     ComputerMaster srcComp = FRPRuntime.getComputerMaster(srcLanID, srcCompID);

                     String dstLanID = jobStruct.getDst_LanID();
                     String dstCompID =jobStruct.getDst_CompID();
                     ComputerMaster dstComp = FRPRuntime.getComputerMaster(dstLanID, dstCompID);

                     // Passwords are requested with a true argument. Only the first character of
                     // the trimmed job type is passed, so an empty job type would throw here.
                     JobValidator jobValidator = new JobValidator(
                           srcComp, dstComp, jobStruct.getSrc_password(true),
                           jobStruct.getDst_password(true), jobStruct.getSrc_share_key(),
                           jobStruct.getDst_share_key(), jobStruct.getSrc_sourcepath(),
                           jobStruct.getDst_sourcepath(), jobStruct.getJob_type().trim().charAt(0));


                     if(connectionIP == null)
                        connectionIP = "";
                     if(connectionPort == null)
                        connectionPort = "";
                    // With no IP or port, a_connects is true only when the source LAN is local. A
                    // null validation result clears both fields in the struct and in the request
                    // map.
                    if ("".equals(connectionIP) || "".equals(connectionPort)) {
                        boolean a_connects = true;
                        if (!local_lan_id.equalsIgnoreCase(srcLanID))
                            a_connects = false;
                        retVal = jobValidator.validateJob(a_connects);
                        if (retVal == null) {
                            jobStruct.setConnectionIP("");
                            jobStruct.setConnectionPort("");
                            requestParams.put("connection_ip", "");
                            requestParams.put("connection_port", "");

                        }
                    } else {  //Connection port and ip specified. Verify them

                        // An explicit IP and port also need an initiator and a port that parses as
                        // an int. For example, "80" is accepted, while "8o" gives the invalid_port
                        // message.
                        if ((replicationInitiator == null) || "".equalsIgnoreCase(replicationInitiator)) {
                            retVal = bundle.
                                     getString("editjobadv.initiator_reqd");
                            return retVal;

                        }
                        int port = 0;
                        try {
                            port = Integer.parseInt(connectionPort);
                        } catch (Exception e) {
                            retVal = bundle
                                     .getString("editjobadv.invalid_port");
                            return retVal;
                        }
                        jobValidator.set_connection_ip(connectionIP);
                        jobValidator.set_connection_port(port);

                        // The initiating side must be local: initiator A needs the source LAN to
                        // be local, and any other initiator needs the destination LAN to be local.
                        // Validation then runs with true only for A.
                        if ("A".equalsIgnoreCase(replicationInitiator)) {

                            if (!local_lan_id.equalsIgnoreCase(srcLanID))
                                retVal = bundle.
                                        getString("editjobadv.initiator_not_local");
                        } else if (!local_lan_id.equalsIgnoreCase(dstLanID)) {
                                retVal = bundle.
                                        getString("editjobadv.initiator_not_local");
                            }
                        if (retVal != null)
                            return retVal;
                        retVal = jobValidator.validateJob("A".equalsIgnoreCase(replicationInitiator));

                    }
                } //job active
            } //action equals 'finish

            } //action != null
        return retVal;
    }

    /**
     * Copies the advanced form fields from the request into the session struct, replacing absent
     * ones with defaults. The flags default to N, bandwidth throttling to 100, both rates to 0,
     * and the remaining fields to empty strings. The struct must already be in the session.
     */
    public static void verifyParams(Map requestParams, HttpSession httpSession){
    JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
    String
                                replicationInitiator = (String)requestParams.get("replication_initiator");
                        String fileCompression = (String)requestParams.get("file_compression");
                        String fileEncryption = (String)requestParams.get("file_encryption");
                        String itemsToInclude = (String)requestParams.get("items_to_include");
                        String itemsToExclude = (String)requestParams.get("items_to_exclude");

                        String connectionIP = (String)requestParams.get("connection_ip");
                        String connectionPort = (String)requestParams.get("connection_port");

                        String useBandwithThrottling = (String)requestParams.get("use_bandwidth_throttling");
                        String bandwithTrottling = (String)requestParams.get("bandwidth_throttling");
                        String  maxUploadRate = (String)requestParams.get("max_upload_rate");
                        String maxDownloadRate = (String)requestParams.get("max_download_rate");

                        replicationInitiator = (replicationInitiator == null)?"":replicationInitiator;
                        fileCompression = (fileCompression == null)?"N":fileCompression;
                        fileEncryption = (fileEncryption == null)?"N":fileEncryption;
                        useBandwithThrottling = (useBandwithThrottling == null)?"N":useBandwithThrottling;
                        bandwithTrottling = (bandwithTrottling == null)? "100":bandwithTrottling;
                        maxUploadRate = (maxUploadRate == null)? "0":maxUploadRate;
                        maxDownloadRate = (maxDownloadRate == null)? "0":maxDownloadRate;
                        itemsToInclude = (itemsToInclude == null)? "":itemsToInclude;
                        itemsToExclude = (itemsToExclude == null)? "":itemsToExclude;
                        connectionIP = (connectionIP == null)? "":connectionIP;
                        connectionPort = (connectionPort == null)? "":connectionPort;


                        jobStruct.setReplication_initiator(replicationInitiator);
                        jobStruct.setFile_compression(fileCompression);
                        jobStruct.setFile_encryption(fileEncryption);
                        jobStruct.setItems_to_include(itemsToInclude);

                        jobStruct.setBandwidth_throttling(bandwithTrottling);
                        jobStruct.setUse_bandwidth_throttling(useBandwithThrottling);
                        jobStruct.setMax_upload_rate(maxUploadRate);
                        jobStruct.setMax_download_rate(maxDownloadRate);
                        jobStruct.setItems_to_exclude(itemsToExclude);
                        jobStruct.setConnectionIP(connectionIP);
                        jobStruct.setConnectionPort(connectionPort);
                        httpSession.setAttribute("CURRENT_JOB", jobStruct);
}
}
