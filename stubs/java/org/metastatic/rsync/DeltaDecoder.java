// Stand-in for jarsync's org.metastatic.rsync.DeltaDecoder (not served by any registry):
// the base of the delta readers (this project's JarsyncDeltaDecoder), with only the members it uses.
package org.metastatic.rsync;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Deltas written by the matching DeltaEncoder.
 */
public abstract class DeltaDecoder {

	protected Configuration config;
	protected InputStream in;

	public DeltaDecoder(Configuration config, InputStream in) {
		this.config = config;
		this.in = in;
	}

	/** Returns the next Delta, or null at the end of the stream. */
	public abstract Delta read() throws IOException;
}
