package net.almevan.frp.stopper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import net.almevan.log.Log;
import net.almevan.util.Platform;

public abstract class StopListener extends Thread {
    /**
     * Resolved once in the static block and shared by the listener and the sender, so both use the
     * loopback address.
     */
    private static InetAddress localhost;
    // Command line a client must send to stop the application
    private static String STOP_CMD = "FRP_STOP";

    static {
        try {
            localhost = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Default false, which makes run return at once when Platform.isSnap() is true; a subclass
	 * returns true to keep listening there.
	 */
	protected boolean runOnSnap() {
		return false;
	}
    
    public StopListener() {
        super();
        setName("Stopper");
    }

    public void run() {
    	if (!runOnSnap() && Platform.isSnap())
    		return;
    		
        ServerSocket serverSocket;
        Socket clientSocket = null;
        InputStream is;
        BufferedReader reader;
        String cmd;
        Log log = Log.getLogFor(getClass());
        int port = getPort();
        try {
            // The backlog allows 2 pending connections. A bind failure, such as a port already in
            // use, falls to the IOException catch below, which logs a warning, and the thread
            // ends.
            serverSocket = new ServerSocket(port, 2, localhost);

            // The loop has no exit; only stopApp ends it, by ending the JVM.
            while (true) {
                try {
                    log.debug("Stop listener ready on port " + port);
                    clientSocket = serverSocket.accept();
                    is = clientSocket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                    // Only the first line counts: any other text, or null when the client closes
                    // without sending a line, is ignored and the socket is closed.
                    cmd = reader.readLine();
                    if (STOP_CMD.equals(cmd)) {
                        stopApp();
                    }
                    clientSocket.close();
                } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (IOException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * A client-side call, normally made from a subclass's main in another process. If nothing
     * listens on the port, the connect fails and the stack trace is printed.
     */
    protected void sendStopSignal() {
        Socket socket;

        try {
            socket = new Socket(localhost, getPort());
            OutputStream os = socket.getOutputStream();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));
            // The trailing newline ends the line that the listener's readLine waits for.
            os.write((STOP_CMD + "\n").getBytes());
            os.close();
            socket.close();
            System.out.println("Stop command sent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract int getPort();

    /**
     * System.exit(0) ends the whole JVM, so nothing after the call in run executes.
     */
    private void stopApp() {
        Log log = Log.getLogFor(getClass());
        log.debug("Stopping Application");
        System.exit(0);
    }
}
