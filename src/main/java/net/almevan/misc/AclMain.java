/*
 * Loads the native library lib/facl.dll, resolved against the working directory, when the class is
 * first loaded. It declares native getAcl and setAcl methods implemented there, and getAclData
 * forwards a directory name to getAcl.
 */
package net.almevan.misc;

import java.io.File;

import net.almevan.log.Log;

public class AclMain
 {
  static {
          String demoDirName = new File("lib/facl.dll").
            getAbsolutePath();
          System.load (demoDirName);
        }
		private Log log;
  
  public AclMain ()
  {
	log = Log.getLogFor (AclMain.class);
  }
   
  
  native public String getAcl (Log log, String dirName) throws Exception;
  native public void setAcl (Log log, String dirName, String jData) throws Exception;
  
  public String getAclData (String directoryName) throws Exception
   {
	 // A path such as "C:\data" reaches native code as "C:/data"; the call runs on a fresh
	 // instance but passes this instance's log.
	 directoryName = directoryName.replace ('\\', '/');
	AclMain  aclMain = new AclMain ();
	return( aclMain.getAcl(log, directoryName));
   }
   
 }
