// Stand-in for the agent's backup library: a file as the backup sees it.
package com.renrilin.backup.manifest;

import java.io.File;

public class BackupFile {
	private final File sourceFile;

	public BackupFile(File sourceFile) { this.sourceFile = sourceFile; }

	public File getSourceFile() { return sourceFile; }

	@Override
	public String toString() { return sourceFile.toString(); }
}
