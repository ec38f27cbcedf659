// Stand-in for the agent's file library: the size and modification time of a file, read once.
package com.renrilin.os.file;

import java.io.File;

public class FileStat {
	private final long length;
	private final long lastModified;

	public FileStat(File file) {
		length = file.length();
		lastModified = file.lastModified();
	}

	public long length() { return length; }

	public long lastModified() { return lastModified; }
}
