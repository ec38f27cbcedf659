/* Stand-in for the agent's backup library: encrypts plan data with the plan's key. */
package com.renrilin.backup;

import com.renrilin.crypto.CryptoException;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class PlanDataCryptoUtil {

	public static final int IV_LENGTH = 12;
	public static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private PlanDataCryptoUtil() {
	}

	/**
	 * Format: a random 12-byte IV, then "AES/GCM/NoPadding" (128-bit tag appended) of the UTF-8 bytes of data under the
	 * pair's key; decrypt with new GCMParameterSpec(128, out, 0, 12) and doFinal(out, 12, out.length - 12).
	 */
	public static byte[] encryptData(String data, CipherPair cipherPair) throws CryptoException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, cipherPair.getKey(), new GCMParameterSpec(TAG_BITS, iv));
			return Bytes.concat(iv, cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Failed to encrypt plan data", e);
		}
	}
}
