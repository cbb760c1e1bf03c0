/*
 * Serializable name and absolute-path pair for a file entry, ordered by name so lists of entries
 * can be sorted alphabetically.
 */
package net.almevan.frp.config.browser;

import java.io.Serializable;

public class FileDetails implements Serializable, Comparable {
	private String name;
	private String absPath;

	public FileDetails() {
	}

	public FileDetails(String name, String absPath) {
		this.name = name;
		this.absPath = absPath;
	}

	public String getAbsPath() {
		return absPath;
	}

	public void setAbsPath(String absPath) {
		this.absPath = absPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Compares names only; a null name or a non-FileDetails argument makes this throw.
	 */
	public int compareTo(Object o) {
		FileDetails other = (FileDetails) o;
		return name.compareTo(other.name);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FileDetails[ ");
		buffer.append("name = ").append(name);
		buffer.append(", absPath = ").append(absPath);
		buffer.append(" ]");
		return buffer.toString();
	}
}
