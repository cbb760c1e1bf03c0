/*
 * Prints every network interface of the local machine with its name, display name and addresses,
 * and main then waits for a line on standard input before it returns. Any exception while listing
 * ends the listing and prints a single failure message.
 */
package net.almevan.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkInterfaceUtil {

    public static void listAll() {

	try {

	    String localName = InetAddress.getLocalHost().getHostName();
	    Enumeration nis = NetworkInterface.getNetworkInterfaces();
	    System.out.println("\nLocal machine ( " + localName + " ) has the " + "following network interfaces:\n");

	    for (; nis.hasMoreElements();) {

		NetworkInterface ni = (NetworkInterface) nis.nextElement();

		System.out.println("Name: " + ni.getName());
		System.out.println("Display Name: " + ni.getDisplayName());

		System.out.print("IP Addresses: ");
		Enumeration ips = ni.getInetAddresses();

		for (; ips.hasMoreElements();) {
		    
		    InetAddress addr = (InetAddress) ips.nextElement();

		    String hostAddress = addr.getHostAddress();
		    System.out.print(hostAddress);
		    
		    String hostName = addr.getHostName();
		    // The host name is printed only when it is not blank and differs from the numeric
		    // address; getHostName returns the address text when no name is found.
		    if (hostName != null && hostName.trim().length() > 0 && !hostName.equalsIgnoreCase(hostAddress)) {
			System.out.print(" [host-name=\"" + hostName + "\"]");
		    }
		    
		    // The separator is written only while more addresses remain, so there is none after
		    // the last one.
		    if (ips.hasMoreElements()) {
			System.out.print(" , ");
		    }
		}
		System.out.println();
		System.out.println();
	    }

	} catch (Exception e) {
	    System.out.println("Failed to retrieve network interface details: " + e);
	}

    }

    public static void main(String args[]) {

	listAll();

	System.out.println();
	System.out.println("Press any key to continue");
	
	BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
	try {
	    // Blocks until a line or end of input arrives on standard input; a read error is ignored.
	    stdIn.readLine();
	} catch (Exception e) {}
    }

}
