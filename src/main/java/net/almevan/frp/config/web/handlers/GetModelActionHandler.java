package net.almevan.frp.config.web.handlers;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.status.EngineStatusManager;
import net.almevan.log.Log;

/*
Description   : The requested input will be scanned and the GetModel XML generated out of it.
*/

public class GetModelActionHandler implements ActionHandler
{
 Log        log =  Log.getLogFor(GetModelActionHandler.class);

/**
 * This method will interpret the request and create the Merge Model out of it.
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1.
 * @param httpSession
 * @return Returns a map holding the processed model XML under the key "xml".
 * @throws ConfigException
  */

 public Map action(Map    requestParams,
                   HttpSession   httpSession)
        throws ConfigException
  {
   Map map = new HashMap();

   String LanID            = (String) requestParams.get("LanID");
   String ComputerID       = (String) requestParams.get("ComputerID");
   String HostName         = (String) requestParams.get("HostName");
   String IP               = (String) requestParams.get("IPAddress");
   String instanceRequestIP = (String) requestParams.get("REMOTE_IP_ADDRESS");
   if (instanceRequestIP != null && instanceRequestIP.length() > 0 && (" " + IP + " ").indexOf(" " + instanceRequestIP + " ") == -1) {
      IP = IP + ' ' + instanceRequestIP;
   }
   String License          = (String) requestParams.get("License");
   String PasswordProtected= (String) requestParams.get("PasswordProtected");
   String Password         = (String) requestParams.get("Password");
   int    Port             = Integer.parseInt(requestParams.get("Port").toString());
   String Version          = (String)requestParams.get("Version");
   if (Version == null)
       Version = "";
   String ManualJoin       = (String)requestParams.get("ManualJoin");
   boolean isManuallyJoined= "Y".equalsIgnoreCase(ManualJoin);
   ModelFactory modelFactory    = ModelFactory.getInstance();

   Model model                  = modelFactory.getModel();
   LanMaster  lanMaster         = model.getLanMaster();

   // Get Model checks the validity of the XML received and place in the Model object
   // if valid. The ComputerID have to be unique.
   // TODO: At this point the file is not locked to use in multiple places.

   if (!LanID.equalsIgnoreCase("")){

   String lan =lanMaster.getLanID();

   if(!LanID.equalsIgnoreCase(lan)) {

   map.put("xml", "");
   return map;
   }
   }
   else
   LanID=lanMaster.getLanID();


   // Assume that the computer is new and does not exists in the model.

   boolean isNew = true;

   ComputerMaster[] computerMaster = lanMaster.getComputerMaster();

   // Search for the ComputerID in the existing model.

   ComputerMaster oldComp = null ;

   for(int i = 0; i< computerMaster.length; i++ ){

   String existID = computerMaster [i].getComputerID() ;

     if (ComputerID.equalsIgnoreCase(existID)) {
     isNew  = false;
     oldComp = computerMaster [i];
     break;
    }
   }

    if (isNew) {

   // Create a new computer if not found.

    ComputerMaster computer = new ComputerMaster();
    computer.setLanID(LanID);
    computer.setComputerID(ComputerID);
    computer.setHostName(HostName);
    computer.setLicense(License);
    computer.setPasswordProtected(Boolean.valueOf(PasswordProtected));
    computer.setPassword(Password);
    computer.setVersion(Version);
    lanMaster.addComputerMaster(computer);

   // The IPs are separated by ' ', tokenize and extract it as its separated.

   StringTokenizer st = new StringTokenizer(IP, " ");
   int AdapterNum = 0 ;

   while(st.hasMoreTokens()) {
   String IPAddress =  st.nextToken();

   if (IPAddress.indexOf(":") != -1)
   continue;

   // Set the other attributes as given by the request.

   CompAdapterDtl comp = new CompAdapterDtl() ;
   comp.setLanID(LanID);
   comp.setComputerID(ComputerID);
   comp.setIPAddress(IPAddress);
   comp.setPort(Port);
   comp.setAdapterNum(AdapterNum);
   computer.addCompAdapterDtl(comp);
   AdapterNum++;
   }

   oldComp = computer ;

   // If it is manually registered, set the flag accordingly

   if (isManuallyJoined) {
       oldComp.setIsManual(true);
   }

   // Store the final file.

   modelFactory.save();
   }
   else {

   // If old, then see if anything has changed. If the version has changed, change
   // the values.

   if (!Version.equalsIgnoreCase(oldComp.getVersion())) {
       oldComp.setVersion(Version);
       modelFactory.save() ;
   }

   if (!License.equalsIgnoreCase(oldComp.getLicense())) {
       oldComp.setLicense(License);
       modelFactory.save() ;
   }

    CompAdapterDtl[]   compAdapterDtl = oldComp.getCompAdapterDtl();

    // Extract all the existing addresses, so we can easily determine
    // whether there is a mismatch with the new IP Address list.

    List existingIPAddresses = new ArrayList();
    for(int i=0; i < compAdapterDtl.length; i++ ){
    String ipAddress = compAdapterDtl[i].getIPAddress();
    existingIPAddresses.add(ipAddress.toLowerCase());
    }

    StringTokenizer st = new StringTokenizer(IP, " ");
    List newIPAddresses = new ArrayList();

    while(st.hasMoreTokens()) {
      String IPAddress =  st.nextToken().toLowerCase();

      if (IPAddress.indexOf(":") != -1)
      continue;

      newIPAddresses.add(IPAddress);
      existingIPAddresses.remove(IPAddress); // Whatever is left over afterwards is no longer reported.
    }

    // Are there any new entities to be made? If so, we have a mismatch. If there is
    // a different number of IP addresses after removing all that were found in the list,
    // then we have a mismatch.

    boolean need_restart = (newIPAddresses.size() != compAdapterDtl.length || existingIPAddresses.size() > 0);

       if (need_restart) {

       // Task is to remove all and rebuild again. This routine assumes that
       // if it is a change, all the old IPs will be gone and fleshed out by
       // new adapters.

       // Note: If there is a group that has a rule with a specific adapter,
       // insertion of a new adapter may provide a false sucess.

       // Remove all the old adapters

	 oldComp.clearCompAdapterDtl() ;

         int AdapterNum = 0 ;
         Iterator i = newIPAddresses.iterator();
         while (i.hasNext()) {
           String ipAddress = (String) i.next();
           CompAdapterDtl comp = new CompAdapterDtl() ;
           comp.setLanID(LanID);
           comp.setComputerID(ComputerID);
           comp.setIPAddress(ipAddress);
           comp.setPort(Port);
           comp.setAdapterNum(AdapterNum);
           oldComp.addCompAdapterDtl(comp);
           AdapterNum++;
         }

         modelFactory.save() ;
       }
   }

     EngineStatusManager engineStatusManager = EngineStatusManager.getInstance();
     engineStatusManager.access(oldComp.getComputerID());

     // Prepare the xml and return it.

     StringWriter stringWriter = new StringWriter();

     try {

      model.marshal(stringWriter);
      String xml = stringWriter.getBuffer().toString().trim();
      map.put("xml", xml) ;

     } catch(Exception modelException) {
        log.error("Model isn't valid: "+ modelException.getMessage());
        map.put("xml", ""); // let the agent think it was an error
     }

   return map;
  }

/**
 * Placeholder implementation. Returns null since there is nothing to verify.
 *
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1
 * @param httpSession
 */

 public Object verify(Map    requestParams,
                      HttpSession   httpSession)
  {
   return null;
  }

}
