// Stand-in for the agent's utility library: a byte array value and hex text.
package com.renrilin.utils;

import com.google.common.io.BaseEncoding;

public class ByteArray {
	private final byte[] bytes;

	public ByteArray(byte[] bytes) { this.bytes = bytes.clone(); }

	public static String asHex(byte[] bytes) { return BaseEncoding.base16().lowerCase().encode(bytes); }

	@Override
	public String toString() { return asHex(bytes); }
}
