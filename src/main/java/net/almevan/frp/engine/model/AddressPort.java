/*
 * Holds an IP address string and a port, parses the port from text, tests for loopback hosts and
 * formats itself as [ip:port].
 */
package net.almevan.frp.engine.model;

public class AddressPort
{
  public String ip_address;
  public int port;

	
	
	public AddressPort(String ip_address, int port)
	{
		this.ip_address = ip_address;
		this.port = port;
	}
	
	public AddressPort(String ip_address, String port)
	{
		this.ip_address = ip_address;
		// Any port text that does not parse, including null, becomes 0.
		try	{ this.port = Integer.parseInt(port); } catch (Exception e) { this.port = 0; }
	}	
	
	public boolean isLocal() 
	{
		return isLocal(this.ip_address);
	}
	
	public static boolean isLocal(String ip_addr) 
	{
		// Matches any name that contains localhost in any case; a null address throws.
		return ip_addr.equals("127.0.0.1") || ip_addr.toLowerCase().indexOf("localhost") > -1;
	}


  public String toString()
  {
    return new StringBuffer().append("[").append(ip_address).append(":").append(port).append("]").toString();
  }
  
  
}
