/*
 * Decides whether a user may edit a server's settings. "edit" grants access at once when the
 * server is not password-protected. "ok" checks a submitted password against the stored one
 * through PasswordService. Whenever the computer ID matches a configured server, its host name and
 * ID are added to the result.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;

public class ServerPasswordActionHandler implements ActionHandler
{

    Log log = Log.getLogFor(getClass());

    public Map action(Map requestParams, HttpSession httpSession)
    {
        Map retVal = new HashMap();
        String action = (String) requestParams.get("action");
        String computerID = null;

        if ("edit".equalsIgnoreCase(action))
        {
            String serverID = (String) requestParams.get("server_id");
            // The part after the first "~" is kept, so "lan1~web1" gives "web1". An ID with no "~"
            // is used whole, because indexOf returns -1.
            int ind = serverID.indexOf("~");
            computerID = serverID.substring(ind + 1);

            // A protected server gets no "auth" entry here.
            if (!compPwdProtected(computerID))
                retVal.put("auth", Boolean.TRUE);
        }
        else if ("ok".equalsIgnoreCase(action))
        {
            String password = (String) requestParams.get("password");
            computerID = (String) requestParams.get("computer_id");
            PasswordService passwordService = PasswordService.getInstance(log);
            
            // getPassword returns null for an unknown computer ID, and that null is passed on to
            // passwordValid.
            boolean passwdValid = passwordService.passwordValid(getPassword(computerID), password);
            retVal.put("auth", new Boolean(passwdValid));
        }

        ModelFactory modelFactory = ModelFactory.getInstance();
        ComputerMaster[] computerMasters = modelFactory.getModel().getLanMaster().getComputerMaster();
        ComputerMaster computerMaster = null;

        // With no action or an unrecognised one, computerID stays null, equalsIgnoreCase(null) is
        // false, and no name is added.
        for (int i = 0; i < computerMasters.length; i++)
        {
            computerMaster = computerMasters[i];
            if (computerMaster.getComputerID().equalsIgnoreCase(computerID))
            {
                retVal.put("computer_name", computerMaster.getHostName());
                retVal.put("computer_id", computerMaster.getComputerID());
                break;
            }
        }
        return retVal;
    }

    private String getPassword(String compID)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        ComputerMaster[] computerMasters = modelFactory.getModel().getLanMaster().getComputerMaster();
        ComputerMaster computerMaster = null;

        for (int i = 0; i < computerMasters.length; i++)
        {
            computerMaster = computerMasters[i];
            if (computerMaster.getComputerID().equalsIgnoreCase(compID))
                return computerMaster.getPassword();
        }
        return null;
    }

    private boolean compPwdProtected(String compID)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        ComputerMaster[] computerMasters = modelFactory.getModel().getLanMaster().getComputerMaster();
        ComputerMaster computerMaster = null;

        for (int i = 0; i < computerMasters.length; i++)
        {
            computerMaster = computerMasters[i];
            if (computerMaster.getComputerID().equalsIgnoreCase(compID))
                return computerMaster.getPasswordProtected();
        }
        // An unknown computer ID counts as not protected, so "edit" grants auth for it.
        return false;
    }


    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }
}
