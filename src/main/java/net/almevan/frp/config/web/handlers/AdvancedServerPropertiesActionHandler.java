/*
 * Reads and updates the advanced settings of a remote server over RPC, and checks the submitted
 * form before a save. action takes the ComputerMaster stored under "server" in the session's
 * "param" map and connects to its address list with its password. It then fetches the server's
 * properties, log priority and log size through GetConfigParameters. When the request's action is
 * "save", it overwrites those values from the form and pushes them with SetConfigParameters on the
 * same connection; either way it returns the server and the values for the page to show. verify
 * parses each numeric field and returns a localized message for a bad one, or null.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

public class AdvancedServerPropertiesActionHandler implements ActionHandler {
    private Log log = Log.getLogFor(getClass());

    /**
     * Any failure from connecting onward, including an ERROR returned by the server, is caught,
     * logged and stored as errorMsg in the session rather than thrown. The returned map then lacks
     * the config keys but still carries server_id and server.
     */
    @Override
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException {
        Map retVal = new HashMap();

        HashMap parameters;
        ComputerMaster computerMaster;

        // The session must hold a HashMap under "param" whose "server" entry is the ComputerMaster
        // to edit; these reads sit outside the try, so a missing entry is not turned into
        // errorMsg.
        parameters = (HashMap) httpSession.getAttribute("param");

        computerMaster = (ComputerMaster) parameters.get("server");

        Configurator configurator;

        configurator = Configurator.getInstance();

        AddressPort[] addressPorts;

        // Every address and port the configurator returns for this server is handed to the
        // connection together.
        addressPorts = configurator.getConnectionIPPort(computerMaster);

        // Declared outside the try so the finally block can close the connection on whatever path
        // the call takes.
        RPCDriver rpc = null;

        try {
            TCPConnection tcpConnection;

            tcpConnection = new TCPConnection(addressPorts, computerMaster.getPassword(), true);

            rpc = new RPCDriver(tcpConnection);

            Map rpcParams;
            Map result;

            // GetConfigParameters is sent no arguments; the same map is cleared and reused for the
            // save call.
            rpcParams = new HashMap();

            log.debug("Calling 'GetConfigParameters' RPC method");

            result = rpc.callFunction("GetConfigParameters", rpcParams);

            // The server's reply carries the properties under CONFIG.PARAMS and the log settings
            // as strings; the save path edits this same Properties object, so the page shows the
            // submitted values afterward.
            Properties properties = (Properties) result.get("CONFIG.PARAMS");

            String logPriority = (String) result.get("LOG_PRIORITY");
            String logMaxSize = (String) result.get("MAX_LOG_SIZE");

            // Determine log size (show to user in MB, de-facto in bytes)
            String serverLogMaxSize = logMaxSize;
            // Integer division truncates: 10485760 bytes gives 10, while 15000000 bytes gives 14
            // since 15000000 / 1048576 is about 14.3. The raw byte string stays in
            // serverLogMaxSize for the save path, and a non-numeric MAX_LOG_SIZE throws here and
            // ends in errorMsg.
            long llogMaxSize = Long.parseLong(logMaxSize) / (1024L * 1024L);

            logMaxSize = Long.toString(llogMaxSize);

            String action = null;

            if (requestParams.get("action") != null) {
                action = requestParams.get("action").toString();
            }

            // Any other action value, or none, only loads the current settings for display.
            if (action != null && action.equalsIgnoreCase("save")) {
                String logFileKeepDays = (String) requestParams.get("logFileKeepDays");

                // Text fields are copied as given; Properties.setProperty throws
                // NullPointerException on a null value, so a field missing from the form aborts
                // the save through the catch below.
                properties.setProperty("s2s.log.days", logFileKeepDays);

                String logFileSize = (String) requestParams.get("logFileSize");

                properties.setProperty("s2s.log.size", logFileSize);

                String encryptionType = (String) requestParams.get("encryptionType");

                properties.setProperty("s2s.crypto", encryptionType);

                String minDSyncThreshold = (String) requestParams.get("minDSyncThreshold");

                properties.setProperty("s2s.dsync.threshold", minDSyncThreshold);

                String maxDSyncThreshold = (String) requestParams.get("maxDSyncThreshold");

                properties.setProperty("s2s.dsync.max", maxDSyncThreshold);

                String hostExcludes = (String) requestParams.get("hostExcludes");

                properties.setProperty("s2s.tcp.exclude_ips", hostExcludes);

                // Checkbox inputs are sent only when ticked, so a missing key stores "false" and
                // any value stores "true"; the same rule drives the ACL, time sync, real-time and
                // ACL-trigger flags.
                if (requestParams.get("symLinkReplication") == null) {
                    properties.setProperty("s2s.symlink", "false");
                } else {
                    properties.setProperty("s2s.symlink", "true");
                }

                if (requestParams.get("aclReplication") == null) {
                    properties.setProperty("s2s.acl", "false");
                } else {
                    properties.setProperty("s2s.acl", "true");
                }

                if (requestParams.get("twoWayTimeSync") == null) {
                    properties.setProperty("s2s.2way.enforce_sys_time_sync", "false");
                } else {
                    properties.setProperty("s2s.2way.enforce_sys_time_sync", "true");
                }

                // From here each field is read with toString, so every one must be present in the
                // request.
                String timeSyncDiff = requestParams.get("timeSyncDiff").toString();

                properties.setProperty("s2s.2way.max_sys_time_diff", timeSyncDiff);

                String tcpCopnnectionTimeout = requestParams.get("tcpCopnnectionTimeout").toString();

                properties.setProperty("s2s.tcp.connect_timeout", tcpCopnnectionTimeout);

                String tcpResponseTimeout = requestParams.get("tcpResponseTimeout").toString();

                properties.setProperty("s2s.tcp.response_timeout", tcpResponseTimeout);

                String tcpSessionInactivityTimeout = requestParams.get("tcpSessionInactivityTimeout").toString();

                properties.setProperty("s2s.tcp.session_inactivity_timeout", tcpSessionInactivityTimeout);

                String tcpKeepALiveInterval = requestParams.get("tcpKeepALiveInterval").toString();

                properties.setProperty("s2s.tcp.keep_alive_interval", tcpKeepALiveInterval);

                String tcpBufferSize = requestParams.get("tcpBufferSize").toString();

                properties.setProperty("s2s.buffer.size", tcpBufferSize);

                if (requestParams.get("realTimeReplication") == null) {
                    properties.setProperty("s2s.realtime", "false");
                } else {
                    properties.setProperty("s2s.realtime", "true");
                }

                if (requestParams.get("realTimeAclTrigger") == null) {
                    properties.setProperty("s2s.realtime.acl", "false");
                } else {
                    properties.setProperty("s2s.realtime.acl", "true");
                }

                String maxJobInterval = requestParams.get("maxJobInterval").toString();

                properties.setProperty("s2s.realtime.max_job_interval", maxJobInterval);

                String directoryScanInterval = requestParams.get("directoryScanInterval").toString();

                properties.setProperty("s2s.realtime.dir_walk_interval", directoryScanInterval);

                String realTimeBufSize = requestParams.get("realTimeBufSize").toString();

                properties.setProperty("s2s.realtime.events_buffer_size", realTimeBufSize);

                String networkDriveBufSize = requestParams.get("networkDriveBufSize").toString();

                properties.setProperty("s2s.realtime.network_drives_events_buffer_size", networkDriveBufSize);

                String realtimeEventsThreshold = requestParams.get("realtimeEventsThreshold").toString();

                properties.setProperty("s2s.realtime.events_threshold", realtimeEventsThreshold);

                String maxEventsPerRepl = requestParams.get("maxEventsPerRepl").toString();

                properties.setProperty("s2s.realtime.max_events_per_replication", maxEventsPerRepl);

                String silentBeforeTrigger = requestParams.get("silentBeforeTrigger").toString();

                properties.setProperty("s2s.realtime.silent_before_trigger", silentBeforeTrigger);

                String maxTriggerDelay = requestParams.get("maxTriggerDelay").toString();

                properties.setProperty("s2s.realtime.max_trigger_delay", maxTriggerDelay);

                // Log priority and size travel as their own RPC parameters beside the property
                // set, under the same keys GetConfigParameters returned them.
                rpcParams.clear();
                logPriority = requestParams.get("debugLevel").toString();
                rpcParams.put("LOG_PRIORITY", logPriority);
                logMaxSize = requestParams.get("logMaxSize").toString();
                // The user enters megabytes, and the suffix tells the server the unit, e.g. "10"
                // is sent as "10MB". An untouched size that is not a whole number of megabytes is
                // sent back exactly as the server reported it.
                if (logMaxSize.equals(Long.toString(llogMaxSize))
                        && Long.parseLong(serverLogMaxSize) % (1024L * 1024L) != 0) {
                    // Example: the server reports 15000000, the page shows 14 and the user keeps
                    // 14, so 15000000 is sent; had the user typed 20, "20MB" would be sent.
                    rpcParams.put("MAX_LOG_SIZE", serverLogMaxSize);
                } else {
                    rpcParams.put("MAX_LOG_SIZE", logMaxSize + "MB");
                }
                rpcParams.put("CONFIG.PARAMS", properties);

                log.debug("Calling 'SetConfigParameters' RPC method");

                result = rpc.callFunction("SetConfigParameters", rpcParams);

                rpc.close();

                // A server-side failure comes back as an Exception under ERROR rather than being
                // thrown; rethrowing it routes it to the catch, which reports it in the session.
                if (result.containsKey("ERROR")) {
                    Exception exception = (Exception) result.get("ERROR");

                    throw exception;
                }
            }

            // Reached both after a plain load and after a successful save; after a save,
            // LOG_PRIORITY and MAX_LOG_SIZE hold the submitted values, with MAX_LOG_SIZE in
            // megabytes and without the suffix.
            retVal.put("SERVER_NAME", computerMaster.getHostName());
            retVal.put("config_properties", properties);
            retVal.put("LOG_PRIORITY", logPriority);
            retVal.put("MAX_LOG_SIZE", logMaxSize);
        } catch (Exception e) {
            // The full stack trace goes to debug level and only the message to error level; the
            // user sees that message with a prefix in errorMsg.
            log.debug("", e);
            log.error(e.getMessage());

            httpSession.setAttribute("errorMsg", "Cannot fetch remote configuration properties: " + e.getMessage());
        } finally {
            if (rpc != null) {
                rpc.close();
            }
        }

        // These two keys are set even after a failure, so the page can still identify the server.
        retVal.put("server_id", computerMaster.getComputerID());
        retVal.put("server", computerMaster);

        return retVal;
    }

    /**
     * Returns null when action is absent, is not "save", or every numeric field parses; otherwise
     * a message from the Message bundle in the configurator's locale. Every field is checked, so
     * when several fail, the message for the last failing one is returned, with logMaxSize checked
     * last.
     */
    @Override
    public Object verify(Map requestParams, HttpSession httpSession) {
        String retVal = null;

        if (requestParams.get("action") != null) {
            String action = requestParams.get("action").toString();

            Configurator configurator;
            Locale locale;

            configurator = Configurator.getInstance();

            locale = configurator.getLocale();

            ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);

            if (action.equalsIgnoreCase("save")) {
                // Integer.parseInt rejects empty strings, decimals such as "1.5" and values above
                // 2147483647; encryption type, host excludes, debug level and checkboxes are not
                // checked here.
                String logFileKeepDays = requestParams.get("logFileKeepDays").toString();

                try {
                    Integer.parseInt(logFileKeepDays);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.logFileKeepDays");
                }

                String logFileSize = requestParams.get("logFileSize").toString();

                try {
                    Integer.parseInt(logFileSize);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.logFileSize");
                }

                String minDSyncThreshold = requestParams.get("minDSyncThreshold").toString();

                try {
                    Integer.parseInt(minDSyncThreshold);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.minDSyncThreshold");
                }

                String maxDSyncThreshold = requestParams.get("maxDSyncThreshold").toString();

                try {
                    // Only this field is parsed as a long, so it alone accepts values beyond the
                    // int range, for example 5000000000.
                    Long.parseLong(maxDSyncThreshold);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.maxDSyncThreshold");
                }

                String timeSyncDiff = requestParams.get("timeSyncDiff").toString();

                try {
                    Integer.parseInt(timeSyncDiff);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.timeSyncDiff");
                }

                String tcpCopnnectionTimeout = requestParams.get("tcpCopnnectionTimeout").toString();

                try {
                    Integer.parseInt(tcpCopnnectionTimeout);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.tcpCopnnectionTimeout");
                }

                String tcpResponseTimeout = requestParams.get("tcpResponseTimeout").toString();

                try {
                    Integer.parseInt(tcpResponseTimeout);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.tcpResponseTimeout");
                }

                String tcpSessionInactivityTimeout = requestParams.get("tcpSessionInactivityTimeout").toString();

                try {
                    Integer.parseInt(tcpSessionInactivityTimeout);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.tcpSessionInactivityTimeout");
                }

                String tcpKeepALiveInterval = requestParams.get("tcpKeepALiveInterval").toString();

                try {
                    Integer.parseInt(tcpKeepALiveInterval);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.tcpKeepALiveInterval");
                }

                String tcpBufferSize = requestParams.get("tcpBufferSize").toString();

                try {
                    Integer.parseInt(tcpBufferSize);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.tcpBufferSize");
                }

                String maxJobInterval = requestParams.get("maxJobInterval").toString();

                try {
                    Integer.parseInt(maxJobInterval);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.maxJobInterval");
                }

                String directoryScanInterval = requestParams.get("directoryScanInterval").toString();

                try {
                    Integer.parseInt(directoryScanInterval);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.directoryScanInterval");
                }

                String realTimeBufSize = requestParams.get("realTimeBufSize").toString();

                try {
                    Integer.parseInt(realTimeBufSize);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.realTimeBufSize");
                }

                String networkDriveBufSize = requestParams.get("networkDriveBufSize").toString();

                try {
                    Integer.parseInt(networkDriveBufSize);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.networkDriveBufSize");
                }

                String realtimeEventsThreshold = requestParams.get("realtimeEventsThreshold").toString();

                try {
                    Integer.parseInt(realtimeEventsThreshold);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.realtimeEventsThreshold");
                }

                String maxEventsPerRepl = requestParams.get("maxEventsPerRepl").toString();

                try {
                    Integer.parseInt(maxEventsPerRepl);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.maxEventsPerRepl");
                }

                String silentBeforeTrigger = requestParams.get("silentBeforeTrigger").toString();

                try {
                    Integer.parseInt(silentBeforeTrigger);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.silentBeforeTrigger");
                }

                String maxTriggerDelay = requestParams.get("maxTriggerDelay").toString();

                try {
                    Integer.parseInt(maxTriggerDelay);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.maxTriggerDelay");
                }

                // Checked as whole megabytes, matching the MB suffix the save path appends.
                String logMaxSize = requestParams.get("logMaxSize").toString();

                try {
                    Integer.parseInt(logMaxSize);
                } catch (Exception exception) {
                    retVal = bundle.getString("adv.server.props.logMaxSize");
                }
            }
        }

        return retVal;
    }
}
