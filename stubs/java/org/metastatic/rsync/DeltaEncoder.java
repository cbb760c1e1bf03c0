// Stand-in for jarsync's org.metastatic.rsync.DeltaEncoder (not served by any registry):
// the base of the delta writers (this project's JarsyncDeltaEncoder), with only the members it uses.
package org.metastatic.rsync;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Deltas to an OutputStream; subclasses choose the format.
 */
public abstract class DeltaEncoder {

	protected Configuration config;
	protected OutputStream out;

	public DeltaEncoder(Configuration config, OutputStream out) {
		this.config = config;
		this.out = out;
	}

	public abstract void write(Delta delta) throws IOException;

	/** Writes whatever ends the stream of deltas. */
	public abstract void doFinal() throws IOException;

	/** True if the deltas must be written in the order of the new file. */
	public abstract boolean requiresOrder();
}
