/*
 * Handles a request to email log files by collecting the requested server names, sending the
 * console's logs from this process, then asking each selected remote server over RPC to send its
 * own. The per-server messages are joined into one HTML string under the "result" key. Names are
 * lowercased into a map used as a set, so host-name matching ignores case and duplicates collapse.
 * The names "console" and "all" select the local logs, and "all" also selects every configured
 * server.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.support.LogSender;
import net.almevan.log.Log;

public class SendLogsActionHandler implements ActionHandler{

    Log log = Log.getLogFor(getClass());

    /**
     * An empty map comes back when all three fields are absent, and a validation message when only
     * some are present. Example: serverName {"Console","web1"} with an email and comments sends
     * the Console logs first, then web1's.
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException {
        log.debug("Entering SendLogsAction");
        Map retVal = new HashMap();
        log.debug("SERVER NAMES = "+requestParams.get("serverName"));
        HashMap serverNameMap = new HashMap();
        try {
            // A multi-valued field arrives as a String array and a single one as a String. In the
            // single case the cast throws, and an absent key makes the length lookup throw; both
            // end in the catch below.
            String serverNames[] = (String[])requestParams.get("serverName");
            for (int i = 0; i < serverNames.length; i++) {
            serverNameMap.put(serverNames[i].toLowerCase(),serverNames[i].toLowerCase());
        }
        } catch (Exception ex) {
            // A null name leaves the map empty, which then fails the required-field check.
            String serverName = (String) requestParams.get("serverName");
            if(serverName!=null) serverNameMap.put(serverName.toLowerCase(),serverName.toLowerCase());
        }
        String emailAddress = (String) requestParams.get("emailAddress");
        String comments = (String) requestParams.get("comments");
        
        String result = "";
        // Only null is rejected here, so an empty comments string still passes.
        if(serverNameMap.size() != 0 && emailAddress != null && comments != null)
        {
            log.debug("getting all servers in SendLogsAction");
            ModelFactory modelFactory = ModelFactory.getInstance();
            LanMaster lanMaster = modelFactory.getModel().getLanMaster();
            ComputerMaster[] computerMasters = lanMaster.getComputerMaster();

            // The console's own logs are sent directly from this process
            if(serverNameMap.get("console")!=null || serverNameMap.get("all")!=null) {
                result = LogSender.sendLogFile(emailAddress,comments,"Console");
                // LogSender success is the text "OK" in any case. Any other text is kept, and the
                // manual instructions are appended to it.
                if(result.equalsIgnoreCase("OK"))
                    result = "Sent logs from Console<br>";
                else
                    result += ".  You can always manually send us your logs from each server to support@vendor.example To send logs from that server, please go to the installation directory (In Windows this is typically c:\\program files\\filereplicationpro\\) and zip up the entire \\logs\\ directory. Email these files to support@vendor.example with your issue and we will respond as soon as possible.<br>";
            }

            // With "all", every configured server is contacted. Otherwise a server is contacted
            // only if its lowercased host name was requested, and a requested name matching no
            // server adds nothing.
            if(serverNameMap.get("all")!=null) {
                for (int i = 0; i < computerMasters.length; i++) {
                    String output = sendLogs(computerMasters[i],emailAddress,comments, computerMasters[i].getHostName());
                    result += output+"<BR>";
                }
            } else {
                for (int i = 0; i < computerMasters.length; i++) {
                    if(serverNameMap.get(computerMasters[i].getHostName().toLowerCase()) != null) {
                        String output = sendLogs(computerMasters[i],emailAddress,comments,computerMasters[i].getHostName());
                        result += output+"<BR>";
                    }
                }
            }
            retVal.put("result",result);
            log.debug("Exiting SendLogsAction");
        }
        else {
            if (serverNameMap.size() != 0 || emailAddress != null || comments != null)
            retVal.put("result", "Server Name, Email Address and Comment fields cannot be empty");
        }
        return retVal;
    }

    /**
     * Opens a TCP connection using the server's configured address/port list and password, then
     * calls the remote SendLogs function. The reply is turned into a message for the user. Any
     * exception is logged and replaced with a generic failure message, so one unreachable server
     * does not stop the loop over the others.
     */
    private String sendLogs(ComputerMaster computerMaster, String emailAddress, String comments,String serverName )
    {

        String status = null;
        Configurator configurator = Configurator.getInstance();
        AddressPort[] addressPorts = configurator.getConnectionIPPort(computerMaster);
        String encodingPassword = computerMaster.getPassword();
        TCPConnection tcp_conn = null;

        try {
            tcp_conn = new TCPConnection(addressPorts, encodingPassword, true);
            RPCDriver rpc = new RPCDriver(tcp_conn);
            Map rpc_params = new HashMap();
            rpc_params.put("EMAIL_ADDRESS",emailAddress);
            rpc_params.put("COMMENTS",comments);
            rpc_params.put("SERVER_NAME",serverName);
            Map result = rpc.callFunction("SendLogs", rpc_params);
            rpc.close();
            String resultString = (String) result.get("RESULT_MESSAGE");
            // A RESULT_MESSAGE starting with "OK" counts as success. Any other text is quoted back
            // as the reason.
            if (resultString.startsWith("OK"))
            {
                status = "Sent logs from server "+computerMaster.getHostName();
            } else {
                if(status!=null)  log.warn(status);
                status = "Could not send logs from server "+computerMaster.getHostName() + " Reason: "+resultString+". To send logs from that server, please go to the installation directory (In Windows this is typically c:\\program files\\filereplicationpro\\) and zip up the entire \\logs\\ directory. Email these files to support@vendor.example with your issue and we will respond as soon as possible.";
            }
            log.info(status);
        }  catch (Exception e)
        {
            log.debug("",e);
            status = "Could not send logs from server "+computerMaster.getHostName() +". To send logs from that server, please go to the installation directory (In Windows this is typically c:\\program files\\filereplicationpro\\) and zip up the entire \\logs\\ directory. Email these files to support@vendor.example with your issue and we will respond as soon as possible.";
            log.warn(status);
        }
        // This close runs on both paths, whereas rpc.close() above runs only when the call
        // returned normally.
        if (tcp_conn != null)
            tcp_conn.close();

        return status;
    }
    
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }
}
