/*
 * Checks whether an FRP engine is reachable by opening a TCP socket and reading its greeting.
 * frping connects with a 30-second timeout, reads two lines through getNextLine, and counts the
 * check as successful only when the first line equals the expected welcome text. getNextLine reads
 * single bytes up to a newline, and when it meets a ">>" marker it reads one more string in
 * DataInput UTF format. main parses the target and an optional port, defaulting to 9200, and
 * afterwards waits for a line on standard input.
 */
package net.almevan.misc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Client application whos sole purpose is to test if a given
 * ALMEVAN FRP ENGINE is reachable and responsive.
 */
public class PingFrpEngine {

    /**
     * Milliseconds, applied to the connect call and to each read.
     */
    private static final int FPING_TIMEOUT = 30000;
    private static final String FRP_WELCOME_MSG = "FRP Node Ready";
    
    public static void frping(String address, int port, String password) {

	System.out.println();
	System.out.println("Connecting remote FRP engine on " + address + ':' + port + "...");

	Socket socket = null;
	DataInputStream inStream = null;

	try {
	    socket = new Socket();
	    SocketAddress endpoint = new InetSocketAddress(address, port);
	    socket.connect(endpoint, FPING_TIMEOUT);
	    // Sets the same 30-second limit on each blocking read, so a silent server ends in a
	    // SocketTimeoutException instead of hanging.
	    socket.setSoTimeout(FPING_TIMEOUT);
	    inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

	    String line = getNextLine(inStream, 128);

	    // The second line is read and discarded. The check depends only on the first line.
	    getNextLine(inStream, 128);

	    if (!FRP_WELCOME_MSG.equals(line)) {
		// Thrown inside the try, so it reaches the catch below and is reported as a failed frping,
		// with this text as the error message.
		throw new UnknownHostException("The server at " + address + ':' + port + " is not an FRP replication service");
	    }

	    System.out.println(line);
	    System.out.println("frping " + address + ':' + port + " successfull");

	} catch (Exception e) {
	    System.out.println("frping " + address + ':' + port + " failed");
	    System.out.println("ERROR: " + e.getMessage());

	} finally {

	    try {
		// Either stream may still be null if connect failed; the NullPointerException is swallowed
		// here, as is any close error.
		inStream.close();
	    } catch (Exception e) {
	    }

	    try {
		socket.close();
	    } catch (Exception e) {
	    }

	}
    }
    
    
    private static String getNextLine(InputStream in, int max_chars) throws IOException {
	    
	    StringBuffer sb = new StringBuffer();
	    // Each byte is cast straight to a char. At most max_chars bytes are consumed, so a longer
	    // line is cut off and the rest stays in the stream for the next call.
	    for (int i = 0; i < max_chars; i++) {
		int r = in.read();
		if (r == -1) {
		    break;
		}
		char c = (char) r;
		if (c == '\n') {
		    break;
		}
		sb.append(c);
	    }
	    String firstLine = sb.toString();
	    sb = null;

	    // A line of exactly ">>", in any case, is a marker: the real text follows as a two-byte
	    // length and modified UTF-8 bytes. Any other line is returned as it was read.
	    if (!firstLine.equalsIgnoreCase(">>")) {
		return firstLine;
	    }

	    // a ">>" line is followed by a UTF-encoded line
	    DataInputStream in_stream = null;

	    if (in instanceof DataInputStream) {
		in_stream = (DataInputStream) in;
	    } else {
		// A wrapper is needed only for a plain InputStream, because frping already passes a
		// DataInputStream.
		in_stream = new DataInputStream(in);
	    }

	    try {
		String line = in_stream.readUTF();
		return line;
	    } catch (EOFException eofe) {
		return "";
	    }
    }
    
    
    public static void main(String[] args) {

	boolean vaidUsage = true;

	int port = 9200;
	String address = null;
	String password = null;

	if (args.length == 0 || args.length > 2) {
	    vaidUsage = false;
	} else {
	    if (args.length >= 1) {
		address = args[0];
	    }

	    if (args.length == 2) {
		// A port that is not a number throws NumberFormatException out of main, before any
		// connection is tried.
		port = Integer.parseInt(args[1]);
	    }
	}

	if (vaidUsage) {
	    frping(address, port, password);
	} else {
	    System.out.println("Usage: frping target [port]");
	}

	System.out.println();
	System.out.println("Press any key to continue");
	
	BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
	try {
	    stdIn.readLine();
	} catch (Exception e) {}
	
    }

}
