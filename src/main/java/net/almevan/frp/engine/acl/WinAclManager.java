package net.almevan.frp.engine.acl;

import net.almevan.log.Log;
import net.almevan.misc.AclMain;

/**
 * AclManager which uses AclMain to perform the access to the Windows file resources
 * 
 */
public class WinAclManager implements AclManager {

    private AclMain aclImpl = null;
    private Log log = null;
    private static WinAclManager instance = null;

  
    private WinAclManager() {
        super();
        // One AclMain and logger are shared by every call on the singleton.
        aclImpl = new AclMain();
        log = Log.getLogFor(getClass());
    } // END: WinAclManager constructor

    /**
     * Returns the singleton instance to the WinAclManager
     * 
     * @return AclManager
     */
    public static AclManager getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new WinAclManager();
        }
        return instance;
    } // END: getInstance

    /**
     * Retrieves the ACL data for the file/directory
     * specified by the parameter path.
     * 
     * @param path resource
     * 
     * @throws AclException
     * @return String
     * @see net.almevan.frp.engine.acl.AclManager#getAclData(java.lang.String)
     */
    public String getAclData(String path) throws AclException {
        try {
            String acldata = aclImpl.getAclData(path);
            return acldata;
        } catch (Exception e) {
            // Exceptions from AclMain are reduced to their message inside AclException.
            throw new AclException(e.getMessage());
        }
    } // END: getAclData

    public void setAclData(String path, String aclData) throws AclException {
        try {
            // AclMain takes the logger first and the ACL data before the path, the reverse of this
            // method's parameter order.
            aclImpl.setAcl(log, aclData, path);
        } catch (Exception e) {
            throw new AclException(e.getMessage());
        }
    } // END: setAclData

    /*
     * (non-Javadoc)
     * 
     * @see net.almevan.frp.engine.acl.AclManager#testAclSupport(java.lang.String)
     */
    public boolean testAclSupport(String path) {
        // No check of the path is made, so every path reports support.
        return true;
    } // END: testAclSupport

    public static void main(String[] params) {
        // Uses the private constructor directly, so this instance is separate from the singleton.
        WinAclManager aclManager = new WinAclManager();
        aclManager.testAclSupport("c://temp");

    }

} // END: WinAclManager
