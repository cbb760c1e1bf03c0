/*
 * Hands out file keys in batches: each getNext call takes up to howMany keys from
 * fileKeysIterator, which keeps its position between calls. The keys come back in a HashMap cast
 * to Serializable, and fileKeysIterator must be set before the first call.
 */
package net.almevan.frp.engine.replication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReplicationFileIteratorImpl implements ReplicationFileIterator {

	private String rel_dir;
	private boolean enable_case_sensitivity;
	private List fileKeys;
	private Iterator fileKeysIterator;

	public Serializable getNext(int howMany) throws Exception {
		Map replicationFiles = new HashMap();
		ReplicationFile replicationFile = null;

		for (int i = 0; i < howMany; i++) {
			// Running out of keys ends the batch early, so a short or empty map means the keys are
			// exhausted.
			if (!this.fileKeysIterator.hasNext()) {
				return (Serializable) replicationFiles;
			}

			String fileKey = (String) this.fileKeysIterator.next();

			try {
				replicationFiles.put(fileKey, replicationFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return (Serializable) replicationFiles;
	}

	public void remove() throws Exception {
	}

}
