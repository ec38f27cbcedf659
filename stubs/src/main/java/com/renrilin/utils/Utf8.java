// Stand-in for the agent's utility library: UTF-8 conversions.
package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

public final class Utf8 {
	public static byte[] getBytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	public static String newString(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
