/* Stand-in for the agent's crypto library: a failure while hashing or encrypting. */
package com.renrilin.crypto;

public class CryptoException extends Exception {

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
