// Stand-in for jarsync's org.metastatic.rsync.JarsyncProvider (not served by any registry):
// a security provider named "JARSYNC" giving the MD4 MessageDigest, which the JDK does not offer.
package org.metastatic.rsync;

import java.security.Provider;

public class JarsyncProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JarsyncProvider() {
		super("JARSYNC", "1.0", "MD4 message digest for rsync strong checksums");
		put("MessageDigest.MD4", MD4.class.getName());
	}
}
