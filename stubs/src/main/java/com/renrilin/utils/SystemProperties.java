// Stand-in for the agent's utility library: the OS as seen through standin.os.* (else os.*) system properties.
package com.renrilin.utils;

import java.util.Locale;

/**
 * Each lookup prefers the standin.-prefixed property; getOs() classifies by os.name prefix, so
 * unknown names give Other.
 */
public final class SystemProperties {
	private static String get(String name) {
		return System.getProperty("standin." + name, System.getProperty(name, ""));
	}

	public static Os getOs() {
		String name = get("os.name").toLowerCase(Locale.ROOT);
		return name.startsWith("windows") ? Os.Windows : name.startsWith("mac") ? Os.Macintosh
				: name.startsWith("linux") ? Os.Linux : Os.Other;
	}

	public static boolean isOs(Os os) { return getOs() == os; }

	public static boolean isOsVersionWindows7OrGreater() {
		if (!isOs(Os.Windows)) return false;
		String[] v = get("os.version").split("\\.");
		try {
			int major = Integer.parseInt(v[0]), minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
			return major > 6 || (major == 6 && minor >= 1);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String getOsDetails() {
		return get("os.name") + " " + get("os.version") + " " + System.getProperty("os.arch");
	}
}
