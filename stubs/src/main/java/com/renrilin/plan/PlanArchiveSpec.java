/* Stand-in for the agent's plan library: how a plan's archive encrypts and hashes its data. */
package com.renrilin.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.CipherPair;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler.ArchiveHashStrategy;

public class PlanArchiveSpec {

	private final BackupCiphers backupCiphers;
	private final ArchiveHashStrategy archiveHashStrategy;

	public PlanArchiveSpec(BackupCiphers backupCiphers, ArchiveHashStrategy archiveHashStrategy) {
		this.backupCiphers = backupCiphers;
		this.archiveHashStrategy = archiveHashStrategy;
	}

	public BackupCiphers getBackupCiphers() {
		return backupCiphers;
	}

	public BackupCiphers.CipherCode getCipherCode() {
		return backupCiphers.getCipherCode();
	}

	public CipherPair getCipherPair() {
		return backupCiphers.getCipherPair();
	}

	public ArchiveHashStrategy getArchiveHashStrategy() {
		return archiveHashStrategy;
	}
}
