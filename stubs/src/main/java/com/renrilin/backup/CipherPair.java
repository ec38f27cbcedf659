/* Stand-in for the agent's backup library: the pair a plan encrypts with, its cipher code and its key. */
package com.renrilin.backup;

import javax.crypto.SecretKey;

public class CipherPair {

	private final BackupCiphers.CipherCode cipherCode;
	private final SecretKey key;

	public CipherPair(BackupCiphers.CipherCode cipherCode, SecretKey key) {
		this.cipherCode = cipherCode;
		this.key = key;
	}

	public BackupCiphers.CipherCode getCipherCode() {
		return cipherCode;
	}

	public SecretKey getKey() {
		return key;
	}
}
