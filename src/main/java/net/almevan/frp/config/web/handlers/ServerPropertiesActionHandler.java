/*
 * Serves the server-properties page. It loads the shared LanMaster from the ModelFactory singleton
 * and handles three actions. "save" renames a server, sets its port, password and license, and
 * saves the model. "ok" and "edit" only choose which server to show. Each action then returns all
 * servers, the chosen server, and a job list built from every connection that touches that server.
 * Before a save, verify() checks the password confirmation and the port. setLicenseKey() asks the
 * remote server over RPC to accept a new license key.
 */
package net.almevan.frp.config.web.handlers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;

public class ServerPropertiesActionHandler implements ActionHandler
{
    /**
     * Logger passed to PasswordService and used for debug output from the license call and
     * verify().
     */
    Log log = Log.getLogFor(getClass());

    /**
     * Returns a map with "servers", and "server" and "jobs" when a server ID is resolved. It can
     * also hold "server_id" for edit and "LICENSE.MESG" when a license is refused. Changes made by
     * save act on the shared model objects, so the lookups further down see the updated IDs.
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        Map retVal = new HashMap();
		String action = (String) requestParams.get("action");
        ModelFactory modelFactory = ModelFactory.getInstance();
        LanMaster lanMaster = modelFactory.getModel().getLanMaster();
        ComputerMaster[] computerMasters = lanMaster.getComputerMaster();

        //Assign the allServers here because they should not change by actions
        retVal.put("servers", computerMasters);

        // Each branch sets this ID. For any other action it stays null, so equalsIgnoreCase(null)
        // matches nothing and the result has no "server" and an empty jobs array.
        String computerID = null;

        if (action.equalsIgnoreCase("save"))
        {
            computerID = (String)requestParams.get("computer_id");
            Object objServerName = requestParams.get("server_name");
            // Throws NumberFormatException on a non-numeric port. verify() reports that case for
            // save.
            int tcpipPort = Integer.parseInt(requestParams.get("tcpip_port").toString());
            boolean passwordEnable = false;

            if (requestParams.get("password_enable").toString().equalsIgnoreCase("y"))
            {
                passwordEnable = true;
            }

            String licenseKey = (String) requestParams.get("license_key");
            String password = (String) requestParams.get("password");
            String confirmPassword = (String) requestParams.get("confirm_password");
            // A password equal to "default" plus the runtime's hash code means the form was left
            // untouched. It becomes empty, which further down keeps the stored password. Any other
            // value is encrypted before it is stored.
            if(!password.equalsIgnoreCase("default"+Runtime.getRuntime().hashCode()))
            {
                PasswordService passwordService = PasswordService.getInstance(log);
                password = passwordService.encrypt(password);
            }
            else
            {
                password = "";
            }



            //Find the server
            for(int i = 0; i < computerMasters.length; i++)
            {
                ComputerMaster computerMaster = computerMasters[i];
                // The server is matched ignoring case. Only the first match is changed and saved.
                if (computerMaster.getComputerID().equalsIgnoreCase(computerID))
                {
                    //If the server name has changed, we need to update the connection information
                    // with this new information
                    if (objServerName != null && !objServerName.equals(""))
                    {
                        // The new ID is upper-cased and also becomes the host name. A blank name
                        // leaves the ID as it is.
                        String newComputerID = ((String)objServerName).toUpperCase();

                        computerMaster.setComputerID(newComputerID);
                        computerMaster.setHostName(newComputerID);

                        //Update the computerID for the comp adapter
                        CompAdapterDtl [] compAdapterDtl = computerMaster.getCompAdapterDtl();
                        for ( int j = 0; j < compAdapterDtl.length; j++ )
                        {
                            compAdapterDtl[j].setComputerID(newComputerID);
                        }

                        //Find the connection that has this computerID and
                        // update it with the new server name
                        Connection[] connections = modelFactory.getModel().getConnection();
                        // Connection endpoints are rewritten only where they match the old ID
                        // exactly, so jobs stay attached to the renamed server.
                        for (int j = 0; j < connections.length; j++ )
                        {
                            if(connections[j].getComputerAID().equals(computerID))
                            {
                                connections[j].setComputerAID(newComputerID);
                            }
                            if(connections[j].getComputerBID().equals(computerID))
                            {
                                connections[j].setComputerBID(newComputerID);
                            }
                        }

                        // From here on the code uses the new ID, so the lookups after the branch
                        // find the renamed server and its connections.
                        computerID = newComputerID;
                    }

                    //Set the tcpipport for this computer master
                    //First get all the comp adaptors
                    CompAdapterDtl [] adapters = computerMaster.getCompAdapterDtl();
                    // The one port from the form is applied to every adapter of this server.
                    for( int k = 0; k <adapters.length; k++)
                    {
                        adapters[k].setPort(tcpipPort);
                    }

                    //Now we need to set if this computer is password protected
                    computerMaster.setPasswordProtected(passwordEnable);

                    // An empty password (the untouched-field case) keeps the password already
                    // stored.
                    if (!password.equalsIgnoreCase(""))
                    {
                        computerMaster.setPassword(password);
                    }

                    // A key ending in a space is not sent for validation and leaves the license
                    // unchanged.
                    if(!licenseKey.endsWith(" "))
                    {
                        String [] license_status = setLicenseKey(computerMaster, licenseKey);
                        // A null first element means the key was refused or could not be checked.
                        // The message is shown to the user instead of being stored.
                        if(license_status[0] == null)
                        {
                            retVal.put("LICENSE.MESG", license_status[1]);
                        }
                        else
                        {
                            computerMaster.setLicense(license_status[1]);
                        }
                    }

                    // The model is saved only when a matching server was found. If no server
                    // matches, nothing is changed or saved.
                    modelFactory.save();
                    break;
                }
            }
        }

        else if (action.equalsIgnoreCase("ok"))
        {
            String serverID  = (String) requestParams.get("computer_id");
            int ind = serverID.indexOf("~");
            // The part after the first "~" is the computer ID; for example, "X~PC1" gives "PC1".
            // Without a "~", indexOf returns -1 and the whole string is used.
            computerID = serverID.substring(ind + 1);
        }

        else if (action.equalsIgnoreCase("edit"))
        {
            String serverID = (String) requestParams.get("server_id");
            retVal.put("server_id", serverID);

            int ind = serverID.indexOf("~");
            computerID = serverID.substring(ind + 1);
        }

        // Ignoring case, the first server whose ID matches is returned as "server" for the page.
        for (int i = 0; i < computerMasters.length; i++)
        {
            ComputerMaster computerMaster = computerMasters[i];
            if (computerMaster.getComputerID().equalsIgnoreCase(computerID))
            {
                retVal.put("server", computerMaster);
                break;
            }
        }

        List jobStructs = new Vector();
        Connection[] connections = modelFactory.getModel().getConnection();

        // Each job of a connection whose A or B side is this server becomes one row. Side A is
        // shown as the source and side B as the destination.
        for(int i = 0; i < connections.length; i++)
        {
            Connection connection = connections[i];
            if((connection.getComputerAID()).equalsIgnoreCase(computerID) ||
               (connection.getComputerBID()).equalsIgnoreCase(computerID) )
            {
                for(int j = 0; j < connection.getJobCount(); j++)
                {
                    Job job = connection.getJob(j);
                    JobStruct jobStruct = new JobStruct();
                    jobStruct.setJob_key(job.getJobID());
                    jobStruct.setConnectionID(job.getConnectionID());
                    jobStruct.setJob_name(job.getJobName());
                    jobStruct.setSrc_server_key(connection.getComputerAID());
                    jobStruct.setSrc_password(job.getSrcPassword());
                    jobStruct.setDst_server_key(connection.getComputerBID());
                    jobStruct.setDst_password(job.getDstPassword());
                    jobStruct.setJob_type(job.getSyncType());
                    jobStruct.setJob_active(job.getJobActive());

                    // Each side is looked up separately so the page knows whether to ask for a
                    // password per server.
                    jobStruct.setSrcServerPwdProtected(isServerPasswordProtected(connection.getComputerAID()));
                    jobStruct.setDstServerPwdProtected(isServerPasswordProtected(connection.getComputerBID()));

                    jobStructs.add(jobStruct);
                }
            }
        }
        // Returned as an Object array, in the order the connections and their jobs are stored in
        // the model.
        retVal.put("jobs", jobStructs.toArray());
        return retVal;
    }


    /**
     * Matches the ID exactly (case-sensitive) and returns false when no server has it.
     */
    private boolean isServerPasswordProtected(String compID)
    {
        boolean retVal = false;
        Model model = ModelFactory.getInstance().getModel();
        Enumeration servers = model.getLanMaster().enumerateComputerMaster();
        ComputerMaster computerMaster;
        while(servers.hasMoreElements())
        {
            computerMaster = (ComputerMaster)servers.nextElement();
            if((computerMaster.getComputerID()).equals(compID))
            {
                retVal = computerMaster.getPasswordProtected();
                break;
            }
        }
        return retVal;
    }


    /**
     * Same lookup as isServerPasswordProtected, but the ID match ignores case.
     */
    private boolean isCompPwdProtected(String compID)
    {
        ModelFactory modelFactory = ModelFactory.getInstance();
        ComputerMaster[] computerMasters = modelFactory.getModel().getLanMaster().getComputerMaster();

        for(int i = 0; i < computerMasters.length; i++)
        {
            ComputerMaster computerMaster = computerMasters[i];
            if (computerMaster.getComputerID().equalsIgnoreCase(compID))
            {
                return computerMaster.getPasswordProtected();
            }
        }
        return false;
    }

    /**
     * Returns {status, message}. status is "VALID" only when the remote server accepts the key;
     * the message is then the reason it returned, which the caller stores as the license.
     * Otherwise status is null and the message explains why.
     */
    private String [] setLicenseKey(ComputerMaster remote_comp, String key)
    {
        String [] license_status = new String[] {null, "Can not connect to remote"};
        // A key shorter than 10 characters is refused without contacting the remote server.
        if(key.length() < 10)
        {
            license_status[1] = "This is not a valid license key. Please cut and paste again.";
            return license_status;
        }


        Model model = ModelFactory.getInstance().getModel();
        Enumeration servers = model.getLanMaster().enumerateComputerMaster();
        ComputerMaster computerMaster;
        while(servers.hasMoreElements())
        {
            computerMaster = (ComputerMaster)servers.nextElement();
            String license = computerMaster.getLicense();
            // Every server's stored license is compared, including the one being edited, so
            // re-entering its current key is reported as in use.
            if(key.equals(Utils.getLicenseKey(license)))
            {
                license_status[1] = "This license key is already in use by another server";
                return license_status;
            }
        }

        Configurator configurator = Configurator.getInstance();
        // The address and port list comes from the remote server's adapters and is used with its
        // stored encrypted password.
        AddressPort [] address_ports = configurator.getConnectionIPPort(remote_comp);
        String enc_password = remote_comp.getPassword();

        TCPConnection tcp_conn = null;

        try
        {
            tcp_conn = new TCPConnection(address_ports, enc_password, true);
            RPCDriver rpc = new RPCDriver(tcp_conn);
            Map rpc_params = new HashMap();
            rpc_params.put("KEY", key);
            Map result = rpc.callFunction("SetLicense", rpc_params);
            rpc.close();
            // Cleared after rpc.close() so the close below is skipped. If an exception is thrown
            // before this point, the connection is still set and gets closed below.
            tcp_conn = null;
            // If the result has no "LICENSE.VALID", unboxing throws. The catch then reports the
            // server as unavailable.
            Boolean validity = (Boolean)result.get("LICENSE.VALID");
            String reason = (String)result.get("REASON");
            if(validity.booleanValue())
            {
                license_status[0] = "VALID";
                license_status[1] = reason;
            }
            else
            {
                license_status[0] = null;
                license_status[1] = reason;
            }
        }
        catch(Exception e)
        {
            // Any failure in connecting or in the RPC gives the same "not available" message.
            // Details go only to the debug log.
            log.debug("", e);
            license_status[0] = null;
            license_status[1] = "Server is not available for license key validation.";
        }

        if(tcp_conn != null)
        {
            tcp_conn.close();
        }
        return license_status;

    }

    /**
     * Returns null when the input is valid, or else a message from the "Message" bundle in the
     * configurator's locale. Only save is checked. The port check runs after the password check,
     * so a port error replaces a mismatch message.
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        String retVal = null;
        String action = (String)requestParams.get("action");
        log.debug("Validating ServerProperties "+action);
        if(action != null && action.equalsIgnoreCase("save"))
        {


            Configurator configurator = Configurator.getInstance();
            Locale locale = configurator.getLocale();
            ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);

            //Validate the Password and the confirm Password fields
            String password = (String)requestParams.get("password");
            String confirmPassword = (String)requestParams.get("confirm_password");
            if(!password.equals(confirmPassword))
            {
                retVal = bundle.getString("error.pwd_doesnt_match");
            }

            //Ensure that the tcp_port is a valid number
            try
            {
                int tcpipPort = Integer.parseInt(requestParams.get("tcpip_port").toString());

                FRPGlobals globals = FRPGlobals.getInstance();
                // A port that parses but is on FRPGlobals' blocked list is rejected with its own
                // message.
                if(globals.isBlockedPort(tcpipPort))
                {
                    retVal = bundle.getString("addserver.blocked_port");
                }

            }
            catch (NumberFormatException e)
            {
                retVal = bundle.getString("addserver.tcpip_port");
            }

        }
        return retVal;
    }

}
