/*
 * Defines a three-step output contract: initialize with a stream, then execute, then finish.
 */
package net.almevan.frp.engine.replication.io;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputEngine {

	public void initialize(OutputStream out) throws IOException;

	public void execute() throws IOException;

	public void finish() throws IOException;

}
