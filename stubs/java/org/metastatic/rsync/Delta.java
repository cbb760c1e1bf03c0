// Stand-in for jarsync's org.metastatic.rsync.Delta (not served by any registry):
// the common type of the two delta commands, DataBlock and Offsets.
package org.metastatic.rsync;

import java.io.Serializable;

/**
 * One command of a delta: copy a block of the old file (Offsets) or insert new data (DataBlock).
 */
public abstract class Delta implements Serializable {

	private static final long serialVersionUID = 1L;
}
