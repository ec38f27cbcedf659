/* Stand-in for the agent's crypto library: the 16 bytes of an MD5 digest. */
package com.renrilin.crypto;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;

public class MD5Value {

	public static final int LENGTH = 16;

	private final byte[] bytes;

	public MD5Value(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Refuses (IllegalArgumentException) anything but 16 bytes. */
	public static MD5Value newMD5Value(byte[] bytes) {
		Preconditions.checkArgument(bytes != null && bytes.length == LENGTH, "an MD5 value has %s bytes", LENGTH);
		return new MD5Value(bytes);
	}

	public byte[] array() {
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MD5Value && Arrays.equals(bytes, ((MD5Value) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}
}
