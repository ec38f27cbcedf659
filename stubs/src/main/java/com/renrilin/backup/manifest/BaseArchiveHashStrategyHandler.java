/* Stand-in for the agent's backup library: checksums of source data blocks. */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BaseArchiveHashStrategyHandler {

	/** How a plan's archive hashes source blocks; the name is the JDK digest's. */
	public enum ArchiveHashStrategy {
		MD5
	}

	private BaseArchiveHashStrategyHandler() {
	}

	/** The plain digest of the buffer's remaining bytes (the buffer's position is left alone); this strategy uses no key. */
	public static MD5Value generateSrcBlockChecksum(ByteBuffer data, BackupCiphers backupCiphers, ArchiveHashStrategy strategy)
			throws CryptoException {
		try {
			MessageDigest digest = MessageDigest.getInstance(strategy.name());
			digest.update(data.duplicate());
			return MD5Value.newMD5Value(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("No digest for " + strategy, e);
		}
	}
}
