/* Stand-in for the agent's backup library: a plan's data key and the cipher it is for. */
package com.renrilin.backup;

import com.google.common.base.Preconditions;

import javax.crypto.spec.SecretKeySpec;

public class BackupCiphers {

	/** The cipher a plan's data is encrypted with, by key length. */
	public enum CipherCode {
		AES_128(16), AES_256(32);

		private final int keyLength;

		CipherCode(int keyLength) {
			this.keyLength = keyLength;
		}
	}

	private final CipherPair cipherPair;

	public BackupCiphers(CipherCode cipherCode, byte[] key) {
		Preconditions.checkArgument(key.length == cipherCode.keyLength, "%s needs a key of %s bytes", cipherCode, cipherCode.keyLength);
		this.cipherPair = new CipherPair(cipherCode, new SecretKeySpec(key, "AES"));
	}

	public CipherCode getCipherCode() {
		return cipherPair.getCipherCode();
	}

	public CipherPair getCipherPair() {
		return cipherPair;
	}
}
