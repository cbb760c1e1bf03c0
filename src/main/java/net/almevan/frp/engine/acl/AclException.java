package net.almevan.frp.engine.acl;

/**
 * Exceptions related to Access Control Lists
 * 
 */
public class AclException extends Exception {

  /**
   * Creates a new AclException object.
   */
  public AclException() {
    super();
  }

  /**
   * Creates a new AclException object.
   * 
   * @param msg exception message
   */
  public AclException(String msg) {
    super(msg);
  }
} // END:AclException
