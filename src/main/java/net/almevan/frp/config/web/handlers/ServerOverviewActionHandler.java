/*
 * Builds data for the server overview page: a map from host name to server model object, with the
 * request's view settings echoed back. The map can be narrowed to online or offline servers using
 * the engine status manager. An "add" action first sets the LAN master's LAN ID on a listed server
 * and saves the model. Filtering runs before the add lookup, so only servers in the current view
 * can be added.
 */
package net.almevan.frp.config.web.handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.status.EngineStatusManager;

public class ServerOverviewActionHandler implements ActionHandler
{
    /**
     * These values are compared with viewBy. Any other value, ALL_SERVERS included, keeps the full
     * list.
     */
    public static final String ALL_SERVERS = "ALL_SERVERS";
    public static final String ONLINE_SERVERS = "ONLINE_SERVERS";
    public static final String OFFLINE_SERVERS = "OFFLINE_SERVERS";

    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        Map retVal = new HashMap();
        ModelFactory modelFactory = ModelFactory.getInstance();
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        // Arrays.asList gives a fixed-size list over the model's array, and both filters build new
        // lists rather than changing it.
        List computerMasters = Arrays.asList(lanMaster.getComputerMaster());
        ComputerMaster computerMaster = null;
        // The value is echoed back even when absent, in which case it is stored as null.
        retVal.put("serverID", requestParams.get("serverID"));

        if (requestParams.get("refreshRate") != null)
            retVal.put("refreshRate", requestParams.get("refreshRate"));

        if(requestParams.get("viewBy") != null)
        {
            String viewBy = requestParams.get("viewBy").toString();

            if(ONLINE_SERVERS.equals(viewBy))
                computerMasters = getOnlineServers(computerMasters);
            else if(OFFLINE_SERVERS.equals(viewBy))
                computerMasters = getOfflineServers(computerMasters);

            retVal.put("viewBy", viewBy);
        }

        if (requestParams.get("action") != null)
        {
            String action = requestParams.get("action").toString().trim();
            if (action.equalsIgnoreCase("add"))
            {
                String computerID = requestParams.get("server_id").toString().trim();
                for (Iterator e = computerMasters.iterator(); e.hasNext();)
                {
                    ComputerMaster candidate = (ComputerMaster) e.next();
                    // Computer IDs are matched ignoring case, and the first match wins. An ID not
                    // in the current view leaves computerMaster null, so nothing is saved.
                    if (candidate.getComputerID().equalsIgnoreCase(computerID))
                    {
                        computerMaster = candidate;
                        break;
                    }
                }
                if (computerMaster != null)
                {
                    computerMaster.setLanID(lanMaster.getLanID());
                    modelFactory.save();
                }
            }
        }

        // Keys are host names, so servers that share a host name keep only the last one in list
        // order.
        Map map = new HashMap();
        for (Iterator e = computerMasters.iterator(); e.hasNext();)
        {
            computerMaster = (ComputerMaster) e.next();
            map.put(computerMaster.getHostName(), computerMaster);
        }
        retVal.put("servers", map);
        return retVal;
    }

    /**
     * Walks the LAN master's computer masters and keeps, in enumeration order, those whose
     * computer ID the status manager reports as online.
     */
    private List getOnlineServers(List servers)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        Enumeration nodes = lanMaster.enumerateComputerMaster();
        EngineStatusManager engineStatusManager = EngineStatusManager.getInstance();
        List tmp = new ArrayList();

        while (nodes.hasMoreElements())
        {
            ComputerMaster computerMaster = (ComputerMaster) nodes.nextElement();

            if (engineStatusManager.isServerOnline(computerMaster.getComputerID()))
                tmp.add(computerMaster);
        }
        return tmp;
    }

    /**
     * Same walk as getOnlineServers, but keeps the masters not reported as online.
     */
    private List getOfflineServers(List servers)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        Enumeration nodes = lanMaster.enumerateComputerMaster();
        EngineStatusManager engineStatusManager = EngineStatusManager.getInstance();
        List tmp = new ArrayList();

        while (nodes.hasMoreElements())
        {
            ComputerMaster computerMaster = (ComputerMaster) nodes.nextElement();

            if (!engineStatusManager.isServerOnline(computerMaster.getComputerID()))
                tmp.add(computerMaster);
        }
        return tmp;
    }


    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }
}
