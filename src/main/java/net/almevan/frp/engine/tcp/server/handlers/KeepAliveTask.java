package net.almevan.frp.engine.tcp.server.handlers;

import java.io.InputStream;
import java.io.OutputStream;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;

class KeepAliveTask extends Thread
{
	private Session session = null;
	
	private boolean stopRequested = false;
	
	public KeepAliveTask(Session session)
	{
		this.session = session;
	}
	
	public void run() {
		// -- Get input and output streams from the server
		InputStream in_stream = session.getIn_stream();
		OutputStream out_stream = session.getOut_stream();
		
		// -- Loop until stop is requested
		while (! stopRequested) {
			try {
				// Sleep long as necessary
				Thread.sleep(FRPGlobals.getInstance().getTcpKeepAliveInterval());
				
				// Send KEEP_ALIVE message to the client
				Utils.writeLine(out_stream, "RPC_KEEP_ALIVE");
				
				// Wait for reply from the client
				Utils.getNextLine(in_stream, 100);
			} catch (Exception e) {
				break;
			}
		}
	}

	public void interupt() {
		this.stopRequested = true;
		interrupt();
	}
}
