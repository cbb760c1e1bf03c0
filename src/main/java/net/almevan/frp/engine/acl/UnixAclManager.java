package net.almevan.frp.engine.acl;

import java.util.StringTokenizer;

import net.almevan.posix.FileStatus;

/**
 * UnixAclManager, a pure Java implementation based on the posix file classes.
 * 
 */
public class UnixAclManager implements AclManager {

    // Singleton instance
    private static UnixAclManager instance = null;

    private UnixAclManager() {
        super();
        
    } // END: UnixAclManager constructor

    /**
     * Returns the singleton instance of the UnixAclManager
     * 
     * @return AclManager
     */
    public static AclManager getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new UnixAclManager();
        }
        return instance;
    } // END: getInstance

    /**
     * Retrieves the owner, group and mode of the file/directory 
     * specified by the parameter path.
     * 
     * @param path resource
     * 
     * @return String
     * @throws AclException
     * @see net.almevan.frp.engine.acl.AclManager#getAclData(java.lang.String)
     */
    public String getAclData(String path) throws AclException {
        net.almevan.posix.File pf = new net.almevan.posix.File(path);
        
        try {
            FileStatus fs = new FileStatus(path);
            String uid = fs.getUID();
            String gid = fs.getGID();
            int mode = fs.getMode();

            // Result is "uid gid mode". The mode int is printed in decimal, which is the form
            // setAclData parses back.
            return uid + " " + gid + " " + mode;
        } catch (Exception e) {
            // Any exception from the posix classes is rethrown as AclException carrying only its
            // message.
            throw new AclException( e.getMessage() );
        }
    } // END: getAclData

    /**
     * Sets owner, group and mode for the file/directory resources 
     * specified by the parameter path.  The parameter aclData is a whitespace separated string of the form:<br>
     * UID GID Permissions<br>
     * Example:<br>
     * root root 7777
     * 
     * @param path resources
     * @param aclData data 
     * @throws AclException 
     * @see net.almevan.frp.engine.acl.AclManager#setAclData(java.lang.String, java.lang.String)
     */
    public void setAclData(String path, String aclData) throws AclException {
        net.almevan.posix.File pf = new net.almevan.posix.File(path);
        // Created outside the try, so a null aclData is not wrapped as AclException. Tokens split
        // on whitespace, and tokens after the third are ignored.
        StringTokenizer st = new StringTokenizer(aclData);

        try {
            String uid = st.nextToken();
            String gid = st.nextToken();
            // With fewer than three tokens, nextToken throws. Mode is parsed as decimal, so "0777"
            // reads as 777 and not as octal. Either failure becomes AclException below.
            int mode = Integer.parseInt(st.nextToken());
            
            // Owner is changed before mode, and if chown fails chmod is not attempted.
            pf.chown(uid, gid);
            pf.chmod(mode);
        } catch (Exception e) {
            throw new AclException( e.getMessage() );
        }
    } // END: setAclData

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.almevan.frp.engine.acl.AclManager#testAclSupport(java.lang.String)
     */
    public boolean testAclSupport(String path) {
        
        // Assume that we can...
        return true;
    } // END: testAclSupport

} // END: UnixAclManager
