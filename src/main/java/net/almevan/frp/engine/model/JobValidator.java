/*
 * Bundles both endpoints' computers, encrypted passwords, shares, paths and sync type into a
 * Serializable object. It asks the initiating computer to check the job by passing itself as the
 * "JOB.VALIDATOR" parameter of a "ValidateJob" remote call. In each two-element array, index 0 is
 * side A and index 1 is side B, and _initiator selects the side that is dialed. It returns the
 * remote result's "VALIDATION.FAILED" entry, or an 'E' error built from any exception.
 */
package net.almevan.frp.engine.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.web.ErrorDetails;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;

public class JobValidator implements Serializable {

  ComputerMaster[] _comp = new ComputerMaster[2];
  String[] _enc_password = new String[2];
  String[] _share = new String[2];
  String[] _path = new String[2];
  /**
   * This class only reads or writes these through the accessors and setters; until set, they hold
   * null and -1.
   */
  String _connection_ip = null;
  int _connection_port = -1;
  int _initiator = 0;
  char _sync_type;

  public JobValidator(ComputerMaster compA, ComputerMaster compB, String enc_passwordA,
      String enc_passwordB, String shareA, String shareB, String pathA, String pathB,
      char syncType) {
    _comp[0] = compA;
    _comp[1] = compB;
    _enc_password[0] = enc_passwordA;
    _enc_password[1] = enc_passwordB;
    _share[0] = shareA;
    _share[1] = shareB;
    _path[0] = pathA;
    _path[1] = pathB;
    _sync_type = syncType;
  }

  public ErrorDetails validateJob(boolean a_connects) {

    ErrorDetails retVal = null;

    // Set before the object is sent, so the remote side can read through get_initiator which
    // computer dialed.
    _initiator = a_connects ? 0 : 1;
    Configurator configurator = Configurator.getInstance();
    Locale locale = configurator.getLocale();
    ResourceBundle.getBundle("Message", locale);
    AddressPort[] address_ports = configurator.getConnectionIPPort(_comp[_initiator]);

    TCPConnection tcp_conn = null;
    try {
      tcp_conn = new TCPConnection(address_ports, _enc_password[_initiator], true);
      RPCDriver rpc = new RPCDriver(tcp_conn);
      Map rpc_params = new HashMap();
      // The whole object, password array included, travels as the parameter, which is why the
      // class is Serializable.
      rpc_params.put("JOB.VALIDATOR", this);
      Map result = rpc.callFunction("ValidateJob", rpc_params);
      rpc.close();
      // Nulled after close so the finally block does not close the connection a second time.
      tcp_conn = null;
      // When the map holds no such entry, null is returned, which the caller takes as no failure
      // reported.
      retVal = (ErrorDetails) result.get("VALIDATION.FAILED");
    } catch (Exception e) {
      // Every exception from connecting or calling is turned into an 'E' ErrorDetails with the
      // host name and the exception message, which is empty when null. The text uses <br> breaks.
      String mesg = e.getMessage();
      if (mesg == null)
        mesg = "";
      String errorMsg = new StringBuffer().append("Could not establish connection with ").append(
          _comp[_initiator].getHostName()).append("<br>Job can not be validated<br>").append(
          mesg).toString();
      retVal = new ErrorDetails(errorMsg, 'E');
      return retVal;
    } finally {
      if (tcp_conn != null)
        tcp_conn.close();
    }
    return retVal;
  }

  public ComputerMaster[] get_comp() {
    return _comp;
  }

  public String[] get_enc_password() {
    return _enc_password;
  }

  public int get_initiator() {
    return _initiator;
  }

  public String[] get_path() {
    return _path;
  }

  public String[] get_share() {
    return _share;
  }

  public String get_connection_ip() {
    return _connection_ip;
  }

  public int get_connection_port() {
    return _connection_port;
  }

  public void set_connection_ip(String connection_ip) {
    _connection_ip = connection_ip;
  }

  public void set_connection_port(int connection_port) {
    _connection_port = connection_port;
  }

  public char get_sync_type() {
    return _sync_type;
  }
}
