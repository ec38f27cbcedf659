/*
 * Checks that monitoring exclusions parsed from a JSON setting apply the all-OS patterns plus the
 * patterns of the OS named in a system property. Each regex must match the whole path, with
 * backslashes read as slashes. Unparseable, wrongly shaped or absent settings must exclude
 * nothing. Tests switch that property, so it is put back after each one.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DetectionMonitoringExclusionsTest {
	private static final String OS_KEY = "standin.os.name";
	/**
	 * Captured when the instance is created, before a test changes the property, so restoreOs can
	 * put back the prior value or clear it when there was none.
	 */
	private final String savedOs = System.getProperty(OS_KEY);

	@AfterEach
	void restoreOs() {
		if (savedOs == null) {
			System.clearProperty(OS_KEY);
		} else {
			System.setProperty(OS_KEY, savedOs);
		}
	}

	@Test
	void settingJsonExcludesMatchingPathsOfAllAndCurrentOs() {
		DetectionMonitoringExclusions exclusions = new DetectionMonitoringExclusions("{"
				+ "\"allOsPatterns\":[\".*/node_modules/.*\"],"
				+ "\"windowsPatterns\":[\"C:/Temp/.*\"],"
				+ "\"macPatterns\":[\"/Volumes/Secret/.*\"]}");

		System.setProperty(OS_KEY, "Mac OS X");
		assertTrue(exclusions.isPathExcluded("/Users/a/node_modules/x.js"));
		assertTrue(exclusions.isPathExcluded("/Volumes/Secret/a.txt"));
		assertFalse(exclusions.isPathExcluded("/Users/a/src/x.js"));
		// Matching is against the whole path, and the pattern requires a slash and more after the
		// folder name, so the folder itself stays included.
		assertFalse(exclusions.isPathExcluded("/Users/a/node_modules"), "the whole path must match");
		assertFalse(exclusions.isPathExcluded("C:\\Temp\\a.txt"));

		System.setProperty(OS_KEY, "Windows 10");
		assertTrue(exclusions.isPathExcluded("C:\\Temp\\a.txt"), "backslashes compare as slashes");
		assertTrue(exclusions.isPathExcluded("C:\\Users\\a\\node_modules\\x.js"));
		assertFalse(exclusions.isPathExcluded("/Volumes/Secret/a.txt"));
	}

	@Test
	void invalidOrMissingValueExcludesNothing() {
		// A broken document, an array instead of an object, a string where a pattern list belongs,
		// an empty string and null.
		String[] values = {"{not json", "[\".*\"]", "{\"allOsPatterns\":\".*\"}", "", null};
		for (String value : values) {
			DetectionMonitoringExclusions exclusions = new DetectionMonitoringExclusions(value);
			assertFalse(exclusions.isPathExcluded("/any/path"), String.valueOf(value));
		}
	}
}
