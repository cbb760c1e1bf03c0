/*
 * Repeatedly multicasts a text packet that identifies this management server, sending it to each
 * configured multicast group from one socket per local address. The constructor reads the delay,
 * TTL and group list from the shared configuration. run opens the sockets, then loops: it builds
 * the packet, sends it to each group through each socket, and sleeps for the delay. interrupt sets
 * the stop flag, wakes a sleeping run, leaves the groups and closes the sockets. The host passed
 * to the constructor goes into a static field that the static constructPacket reads, so the most
 * recently constructed Sender sets it for every caller.
 */
package net.almevan.frp.config.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.Globals;
import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.configuration.Group;
import net.almevan.frp.config.configuration.Multicast;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class Sender extends Thread 
{
	private static Log log = Log.getLogFor(Sender.class);
	
	/**
	 * This field is volatile so that the loop in run sees a stop requested by interrupt from
	 * another thread.
	 */
	private volatile boolean stopNow = false;
	private int ttl;
	private long delay;
	private Group[] groups = null;
	/**
	 * The sockets are created only in run, so interrupt and closeSockets check for null because
	 * they may execute before run has made them.
	 */
	private MulticastSocket[] multicastSocket = null;
	
	private static String _host = null;
	private static int _port;
	
	public Sender(String host, int port)
	{
		_host = host;
		_port = port;
		
		ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
		Configuration configuration = configurationFactory.getConfiguration();

		try
		{
			Multicast multicast = configuration.getMulticast();
			
			delay = multicast.getDelay();
			ttl = multicast.getTTL();
			
			int groupCount = multicast.getGroupCount();
			
			groups = new Group[groupCount];
			
			for(int i=0; i<groupCount; i++)
			{
				groups[i] = multicast.getGroup(i);
			}
		}
		catch (Exception exception)
		{
			// If reading the settings fails before the array is created, groups stays null and run
			// returns at once without sending.
			log.debug("", exception);
		}
	}
	
	public void interrupt()
	{
		// The flag is set before the thread is interrupted, so a run woken from sleep sees it and
		// leaves the loop instead of sending again.
		stopNow = true;
		
		super.interrupt();
		
		if (multicastSocket != null)
		{
			for(int i=0; i<groups.length; i++)
			{
				Group group = groups[i];
				
				try
				{
					String address = group.getAddress();
					InetAddress inetAddress = InetAddress.getByName(address);
										
					for(int j=0; j<multicastSocket.length; j++)
					{
						// A failure is logged and the next group is still tried.
						multicastSocket[j].leaveGroup(inetAddress);
					}
				}
				catch (Exception e)
				{
					log.debug(e.getMessage(), e);
				}
			}
			
			closeSockets();
		}
		
		log.info("Stopped multicast packets sender");
	}
	
	public void run()
	{
		super.run();
		
		if (groups == null)
		{
			return;
		}
		
		int groupsLength = groups.length;
		
		DatagramPacket[] datagramPackets = new DatagramPacket[groupsLength];
				
		try
		{
			List addr_list = Utils.getLocalAddresses();
			
			int i = 0;
			
			// One socket is made per local address. For example, two addresses and three groups
			// give six sends per cycle.
			multicastSocket = new MulticastSocket[addr_list.size()];
			
			for (Iterator it=addr_list.iterator(); it.hasNext();)
			{
				InetAddress inet = (InetAddress)it.next();

				multicastSocket[i] = new MulticastSocket();
				multicastSocket[i].setTimeToLive(ttl);
				// Each socket sends through a different local interface, so the same packets go
				// out on every interface.
				multicastSocket[i].setInterface(inet);
				
				log.info("Created multicast packets sender for " + inet);
				
				i++;
			}
		}
		catch (IOException e1)
		{
			log.debug("", e1);
		}
		
		while(!stopNow)
		{
			// The packet is rebuilt on each cycle, so a change in the configuration sequence
			// appears in the next send.
			String packet = constructPacket();
			
			byte[] buff = packet.getBytes();
			
			try
			{
				for(int i=0; i<groupsLength; i++)
				{					
					Group group = groups[i];
					
					String address = group.getAddress();
					int port = group.getPort();

					InetAddress inetAddress = InetAddress.getByName(address);

					// The packets for all groups share one byte buffer, and group addresses are
					// resolved again on each cycle.
					datagramPackets[i] = new DatagramPacket(buff, 0, buff.length, inetAddress, port);
				}

				for(int i=0; i<groupsLength; i++)
				{
					for(int j=0; j<multicastSocket.length; j++)
					{
						try
						{
							// A failed send is ignored so that the remaining sockets and groups
							// still get the packet.
							multicastSocket[j].send(datagramPackets[i]);
						}
						catch (Exception e)
						{
						}
					}
				}

			}
			catch (Exception exception)
			{
				log.debug("", exception);
			}
			
			try 
			{
				// An interrupt during sleep is only logged. The loop then ends because interrupt
				// set stopNow beforehand.
				Thread.sleep(this.delay);
			} 
			catch (InterruptedException e) 
			{
				log.debug("", e);
			}
		}
		
		closeSockets();
	}
	
	private void closeSockets()
	{
		for(int j=0; multicastSocket != null && j<multicastSocket.length; j++)
		{
			if (multicastSocket[j] != null)
			{
				multicastSocket[j].close();
			}
		}
	}
	
	public static String constructPacket()
	{
		String fqdn;
	
		try 
		{
			fqdn = InetAddress.getLocalHost().getCanonicalHostName();
		} 
		catch (UnknownHostException e1) 
		{
			// If the local host name cannot be resolved, the host given to the constructor is used
			// instead.
			fqdn = _host;
		}
		
		long config_sequence = 0;
		
		try
		{
			config_sequence = ModelFactory.getInstance().getModel().getSequence();
		}
		catch (Exception e)
		{
			// Any failure to read the model's sequence, including a missing model, is reported as
			// sequence 0.
			config_sequence = 0;
		}
		
		StringBuffer stringBuffer = new StringBuffer();
		
		// Builds KEY=value pairs separated by semicolons, such as
		// ...;LAN_ID=host;HOST=fqdn;CONF_SEQ=7;PORT=..., with no semicolon after PORT.
		stringBuffer.append("VERSION=" + Globals.VERSION + ';');
		stringBuffer.append("Sender_ID=REPL_PKT;");
		stringBuffer.append("Packet_Type=MGMT_SRV_IDENT;");
		stringBuffer.append("LAN_ID=" + _host + ";");
		stringBuffer.append("HOST=" + fqdn + ";");
		stringBuffer.append("CONF_SEQ=" + config_sequence + ';');
		stringBuffer.append("PORT=" + Configurator.getInstance().getHttpPort());

		return stringBuffer.toString();
	}
}
