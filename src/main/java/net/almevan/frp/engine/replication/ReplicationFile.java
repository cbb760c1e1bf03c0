/*
 * Holds a serializable snapshot of one file's metadata, used to compare copies of that file.
 * update fills it from a java.io.File: it builds slash-separated full and relative paths, can
 * upper-case the name and, when link transfer is on, classifies links. isNewerThan and
 * isDifferentFrom compare modification times at one-second resolution.
 */
package net.almevan.frp.engine.replication;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class ReplicationFile implements Serializable, Cloneable {

	public String name;
	public String full_path;
	public String rel_path;
	public long modified = 0;
	public long created = 0;
	public boolean is_dir = false;
	public char file_type = 'R';
	public boolean is_link = false;
	public long sz = 0;

	public ReplicationFile() {

	}

	public ReplicationFile(String rel_dir, File file, boolean enable_case_sensitivity, boolean enable_link_transfer) {
		update(rel_dir, file, enable_case_sensitivity, enable_link_transfer);
	}

	public void update(String rel_dir, File file, boolean enable_case_sensitivity, boolean enable_link_transfer) {
		this.name = file.getName();
		// Backslashes in the parent are turned into slashes; the file must have a parent, because
		// getParent returns null otherwise.
		this.full_path = (new StringBuffer()).append(file.getParent().replace('\\', '/')).append('/').append(this.name).toString();
		if (rel_dir != null) {
			// Example: rel_dir "a/b" and name "x.txt" give rel_path "a/b/x.txt"; a null rel_dir
			// leaves only the name.
			this.rel_path = (new StringBuffer()).append(rel_dir).append('/').append(this.name).toString();
		} else {
			this.rel_path = this.name;
		}

		// Only name is upper-cased; full_path and rel_path were built earlier and keep their
		// original case.
		if (!enable_case_sensitivity) {
			this.name = this.name.toUpperCase();
		}

		this.modified = file.lastModified(); // file's modification date(millis)

		if (enable_link_transfer) {
			try {
				// If the type check throws, file_type keeps its previous value ('R' on a fresh
				// object), and the failure is ignored.
				this.file_type = net.almevan.frp.engine.replication.FileUtils.checkFileType(file.getAbsolutePath());
			} catch (Exception e) {
			}
			this.is_link = this.file_type == 'H' || this.file_type == 'S';
		}
		// A link that points to a directory gets is_dir false when link transfer is on.
		this.is_dir = file.isDirectory() && !(enable_link_transfer && this.is_link);
		this.sz = file.length();
	}

	public void copyAttributesFrom(ReplicationFile other) {
		this.modified = other.modified;
		this.sz = other.sz;
		this.created = other.created;
		this.file_type = other.file_type;
		this.is_dir = other.is_dir;
		this.is_link = other.is_link;
	}

	public boolean isNewerThan(ReplicationFile file) {
		/*
		 * false if ReplicationFile is older than one given or equal
		 */
		if (file == null) {
			return true;
		}

        // Example: 5999 ms and 5001 ms both truncate to 5, so this file is not newer.
        long our_mod = this.modified / 1000; // truncate to 1 second
        long file_mod = file.modified / 1000; // truncate to 1 second

        return our_mod > file_mod;
    }

	public String toString() {
		String s = (new StringBuffer()).append("[").append(this.name).append(',').append(this.rel_path).append(',').append(this.modified).append('(').append(
				new Date(this.modified).toString()).append(')').append(',').append(this.created).append(',').append(this.sz).append(',').append(this.is_dir).append(']').toString();
		return s;
	}

	/**
	 * Makes a shallow copy; all fields are primitives or immutable Strings.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean isDifferentFrom(ReplicationFile file) {
		if (file == null) {
            return true;
        }

        // A negative time on either side counts as not different; otherwise only the whole seconds
        // are compared, so 4000 and 4999 match.
        if (this.modified >= 0 && file.modified >= 0) {
            long our_mod = this.modified / 1000;
            long other_mod = file.modified / 1000;
            return our_mod != other_mod;
        } else {
            return false;
        }
    }
}
