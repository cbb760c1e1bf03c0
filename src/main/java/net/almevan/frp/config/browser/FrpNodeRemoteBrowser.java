/*
 * Lists directories on a remote node over an RPC connection. The node is found by LAN and computer
 * IDs, connect opens a TCP connection to the node's configured addresses with its stored password,
 * and getDirList calls the GetDirList function. The connection and driver are kept between calls
 * and reset by disconnect after any failure.
 */
package net.almevan.frp.config.browser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

public class FrpNodeRemoteBrowser {
  Log log =  Log.getLogFor(getClass());	  	
  private TCPConnection connection = null;
  private RPCDriver rpc = null;
  private String serverName;
  private String lanID;
  private String compID;
  private String password;

  public FrpNodeRemoteBrowser(String serverName, String lanID, String compID) {
    this.serverName = serverName;
    this.lanID = lanID;
    this.compID = compID;
  }
  
  /**
   * The key is split on "~": "lan1~comp7" gives lanID lan1 and compID comp7; a key with fewer than
   * two tokens makes nextToken throw NoSuchElementException.
   */
  public FrpNodeRemoteBrowser(String serverName, String serverKey) {
	this.serverName = serverName;
	StringTokenizer st = new StringTokenizer(serverKey , "~");
	this.lanID = st.nextToken();
	this.compID = st.nextToken(); 
}  

  /**
   * Returns the DIR_LIST value of the reply for PARENT_DIR pdir.
   */
  public List getDirList(String pdir) throws RemoteBrowseException {
    String errMsg = null;

    // Up to three attempts: a failed call disconnects, so the next pass reconnects; a failure
    // inside connect itself is thrown at once without retry.
    for (int i = 0; (i < 3); i++) {
      if (rpc == null) {
        connect();
      }

      try {
        Map rpc_params = new HashMap();

        rpc_params.put("PARENT_DIR", pdir);
        rpc_params = rpc.callFunction("GetDirList", rpc_params);

        List dirList = (List)rpc_params.get("DIR_LIST");

        return dirList;
      } catch (Exception e) {
        disconnect();
        errMsg = e.getMessage();
      }
    }

    // A null exception message becomes empty text in the error.
    if (errMsg == null) {
      errMsg = "";
    }

    String errorMsg = "Failed to browse remote server ";

    errorMsg += serverName;
    errorMsg += ": ";
    errorMsg += errMsg;

    throw new RemoteBrowseException(errorMsg);
  }

  public void connect() throws RemoteBrowseException {
	ComputerMaster compMaster = FRPRuntime.getComputerMaster(lanID, compID);
    Configurator configurator = Configurator.getInstance();
    // The node's addresses come from Configurator, and its password from the ComputerMaster
    // record.
    AddressPort[] serverAddresses = configurator.getConnectionIPPort( compMaster );

    try {
      connection = new TCPConnection(serverAddresses, compMaster.getPassword(), true);
      rpc = new RPCDriver(connection);
    }
    catch (Exception e) {
      disconnect();

      String msg = e.getMessage();

      if (msg == null) {
        msg = "";
      }

      String errorMsg = "Failed to browse remote server ";

      errorMsg += serverName;
      errorMsg += ": ";
      errorMsg += msg;

      throw new RemoteBrowseException(errorMsg);
    }
  }

  /**
   * Close errors are ignored and both fields are reset to null, so the next call opens a fresh
   * connection.
   */
  public void disconnect() {
    try {
      if (rpc != null) {
        rpc.close();
      }

      if (connection != null) {
        connection.close();
      }
    } catch (Exception ignore) {
    }

    rpc = null;
    connection = null;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
