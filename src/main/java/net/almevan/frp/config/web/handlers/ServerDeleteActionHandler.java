/*
 * Removes a configured server from the model, together with every connection that has it at either
 * end, and then saves the model. "delete" removes it unconditionally. "check_delete" first asks
 * the runtime whether the server has jobs, and if it does, returns the server's name and ID
 * instead of deleting. verify is a separate step that refuses deletion when the server is not
 * marked manual and is currently online, returning a localized message.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.status.EngineStatusManager;
import net.almevan.frp.engine.FRPRuntime;

public class ServerDeleteActionHandler implements ActionHandler
{
    /**
     * The result holds "deleted"=true after a deletion, or "hasJobs", "server" and "serverID" when
     * jobs were found. An absent or unrecognised action gives an empty map.
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        Map retVal = new HashMap();
        if (requestParams.get("action") != null)
        {
            String action = (requestParams.get("action")).toString().trim();
            if (action.equalsIgnoreCase("delete"))
            {
                String computerID = requestParams.get("server_id").toString();
                deleteServer(computerID);
                retVal.put("deleted", true);
            }
            else if (action.equalsIgnoreCase("check_delete"))
            {
                String computerID = requestParams.get("server_id").toString();
                boolean hasJobs = FRPRuntime.getHasJobs(computerID);
                if (hasJobs == false)
                {
                    deleteServer(computerID);
                    retVal.put("deleted", true);
                }
                else
                {
                    retVal.put("hasJobs", hasJobs);
                    // The first token is skipped, so "lan1~web1" gives "web1". An ID with no "~"
                    // makes nextToken throw NoSuchElementException.
                    StringTokenizer stringTokenizer = new StringTokenizer(computerID, "~");
                    stringTokenizer.nextToken();
                    String compName = stringTokenizer.nextToken();
                    retVal.put("server", compName);
                    retVal.put("serverID", computerID);
                }
            }
        }
        return retVal;
    }


    // computerID has the form "<lanID>~<computerID>"
    private void deleteServer(String computerID)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        ComputerMaster[] computerMasters = lanMaster.getComputerMaster();
        ComputerMaster computerMaster = null;
        for (int i = 0; i < computerMasters.length; i++)
        {
            computerMaster = computerMasters[i];
            // The key is rebuilt from each master and compared with equals, so case matters here.
            if ((computerMaster.getLanID() + "~" + computerMaster.getComputerID())
                    .equals(computerID))
            {
                lanMaster.removeComputerMaster(computerMaster);
                Model model = modelFactory.getModel();
                Connection[] connections = model.getConnection();
                for (int j = 0; j < connections.length; j++)
                {
                    Connection connection = connections[j];
                    // A connection is removed if the server is its first end (LAN 1 with computer
                    // A) or its second end (LAN 2 with computer B).
                    if ((connection.getLan1ID() + "~" + connection.getComputerAID()).equals(computerID) ||
                            (connection.getLan2ID() + "~" + connection.getComputerBID()).equals(computerID))
                        model.removeConnection(connection);
                }
                // The model is saved once, after the server and its connections are gone, and the
                // loop stops at the first match. If no server matches, nothing is changed or
                // saved.
                modelFactory.save();
                break;
            }
        }
    }

    /**
     * Returns null to allow the action, or the text for deletesrv.autoonline.disallowed. Manual
     * servers and offline servers pass this check. Online state is looked up by the computer part
     * of the ID alone.
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        String retVal = null;
        Configurator configurator = Configurator.getInstance();
        Locale locale = configurator.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);
        if (requestParams.get("action") != null)
        {
            (requestParams.get("action")).toString().trim();


            String computerID = requestParams.get("server_id").toString();

            StringTokenizer stringTokenizer = new StringTokenizer(computerID, "~");
            String lanID = stringTokenizer.nextToken();
            String compID = stringTokenizer.nextToken();

            ComputerMaster computer = FRPRuntime.getComputerMaster(lanID,compID);
            boolean isManual = computer.getIsManual();
            EngineStatusManager statusManager = EngineStatusManager.getInstance();
            boolean isOnline = statusManager.isServerOnline(compID);

            if (!isManual && isOnline)
            {
                retVal = bundle.getString("deletesrv.autoonline.disallowed");
                return retVal;
            }

        }
        return retVal;
    }
}
