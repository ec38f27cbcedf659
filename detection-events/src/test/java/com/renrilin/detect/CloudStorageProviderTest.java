/*
 * Checks that a cloud storage provider's equals and hashCode treat a relative folder name and its
 * absolute form as the same provider, while a different storage type or a different folder name
 * makes two providers unequal.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.io.File;

class CloudStorageProviderTest {

	@Test
	void relativeAndAbsoluteSpellingsAreEqualAndHashAlike() {
		CloudStorageProvider relative = new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, "Dropbox");
		CloudStorageProvider absolute = new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, new File("Dropbox").getAbsolutePath());
		assertEquals(relative, absolute);
		assertEquals(relative.hashCode(), absolute.hashCode());
		assertNotEquals(relative, new CloudStorageProvider(PersonalCloudStorageType.BOX, "Dropbox"));
		assertNotEquals(relative, new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, "Dropbox2"));
	}
}
