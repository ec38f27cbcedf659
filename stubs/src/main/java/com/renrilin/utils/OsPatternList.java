// Stand-in for the agent's utility library: path regexes for all OSes and per OS, readable by Gson.
package com.renrilin.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Builder fills four regex lists; match() accepts a path if any all-OS pattern or any pattern for
 * the OS from SystemProperties matches, compiling each pattern once into a shared static cache.
 */
public class OsPatternList {
	private static final Map<String, Pattern> COMPILED = new ConcurrentHashMap<>();

	private List<String> allOsPatterns = new ArrayList<>();
	private List<String> windowsPatterns = new ArrayList<>();
	private List<String> macPatterns = new ArrayList<>();
	private List<String> linuxPatterns = new ArrayList<>();

	// Full match of the path, with '\' turned into '/', against the all-OS and the current OS's patterns.
	public boolean match(File file) {
		String path = file.getPath().replace('\\', '/');
		Os os = SystemProperties.getOs();
		List<String> osPatterns = os == Os.Windows ? windowsPatterns : os == Os.Macintosh ? macPatterns
				: os == Os.Linux ? linuxPatterns : null;
		return matches(allOsPatterns, path) || matches(osPatterns, path);
	}

	private static boolean matches(List<String> patterns, String path) {
		if (patterns != null) {
			for (String p : patterns) {
				if (COMPILED.computeIfAbsent(p, Pattern::compile).matcher(path).matches()) return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "OsPatternList [allOsPatterns=" + allOsPatterns + ", windowsPatterns=" + windowsPatterns
				+ ", macPatterns=" + macPatterns + ", linuxPatterns=" + linuxPatterns + "]";
	}

	public static class Builder {
		private final OsPatternList list = new OsPatternList();

		public Builder allOsPatterns(Collection<String> p) { list.allOsPatterns = new ArrayList<>(p); return this; }
		public Builder windowsPatterns(Collection<String> p) { list.windowsPatterns = new ArrayList<>(p); return this; }
		public Builder macPatterns(Collection<String> p) { list.macPatterns = new ArrayList<>(p); return this; }
		public Builder linuxPatterns(Collection<String> p) { list.linuxPatterns = new ArrayList<>(p); return this; }

		public OsPatternList build() { return list; }
	}
}
