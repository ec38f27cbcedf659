// Stand-in for the agent's backup library: one queued file with the size and time it had when queued.
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;

public class FileTodoIndex {
	private final BackupFile backupFile;
	final long length;
	final long lastModified;

	private FileTodoIndex(BackupFile backupFile, long length, long lastModified) {
		this.backupFile = backupFile;
		this.length = length;
		this.lastModified = lastModified;
	}

	// The flag is not kept by this stand-in.
	public static FileTodoIndex newIndex(BackupFile backupFile, boolean flag, long length, long lastModified) {
		return new FileTodoIndex(backupFile, length, lastModified);
	}

	public BackupFile getBackupFile() { return backupFile; }

	public String getFileId() { return backupFile.getSourceFile().getAbsolutePath(); }

	@Override
	public String toString() {
		return "FileTodoIndex [file=" + backupFile + ", length=" + length + ", lastModified=" + lastModified + "]";
	}
}
