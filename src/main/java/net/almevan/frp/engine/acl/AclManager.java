package net.almevan.frp.engine.acl;

/**
 * Access Control List (ACL) Manager.
 * 
 */
public interface AclManager {
	
	/**
	 * Retrieves a string representation of the data for the specify path. 
	 * This can either be a Unix style access data, such as: 
	 * root root 7777
	 * 
	 * or a FULL Windows ACL.
	 * 
	 * @param path
	 * @return - String
	 * @throws AclException
	 */
	public String getAclData(String path)  throws AclException;

	/**
	 * Sets the data for the specify path.  For UNIX, this should be 
	 * a string of the form:
	 *  
	 *  userId groupName 7777
	 *  
	 * For Windows, FULL Win ACL.
	 * 
	 * @param path
	 * @param aclData
	 * @throws AclException
	 */
	public void setAclData(String path, String aclData) throws AclException;

	/**
	 * Tests to see whether this is implementation of the ACL manager bases on the 
	 * target resources specified by the path.
 	 *
 	 * 
	 * @param path
	 * @return - boolean
	 * @throws AclException
	 */
	public boolean testAclSupport(String path)  throws AclException;

} // END: AclManager
