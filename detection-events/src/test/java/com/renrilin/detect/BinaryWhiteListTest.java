/*
 * Checks that BinaryWhiteList.fromJson returns the binaryFileNames array in order, gives an empty
 * list for null, empty text or an empty array, and throws when that key is absent.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.util.List;

class BinaryWhiteListTest {

	@Test
	void readsTheBinaryFileNames() {
		// The extra key "other" is ignored.
		assertEquals(List.of("chrome.exe", "Dropbox"),
				BinaryWhiteList.fromJson("{\"binaryFileNames\":[\"chrome.exe\",\"Dropbox\"],\"other\":1}"));
	}

	@Test
	void emptyValuesGiveAnEmptyListAndAMissingListIsRefused() {
		assertTrue(BinaryWhiteList.fromJson(null).isEmpty());
		assertTrue(BinaryWhiteList.fromJson("").isEmpty());
		assertTrue(BinaryWhiteList.fromJson("{\"binaryFileNames\":[]}").isEmpty());
		assertThrows(IllegalArgumentException.class, () -> BinaryWhiteList.fromJson("{\"names\":[\"a\"]}"));
	}
}
