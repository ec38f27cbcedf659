/*
 * Tests three things: how CloudStorageDetector picks a per-OS provider from the standin.os.name
 * property, the Dropbox rules of MacCloudStorageLocationProvider, and SqliteDbFileUtils. The files
 * are laid out by CloudStorageTestFiles in a JUnit temp folder. The property is cleared after each
 * test so it cannot leak into others.
 */
package com.renrilin.detect;

import static com.renrilin.detect.CloudStorageTestFiles.dir;
import static com.renrilin.detect.CloudStorageTestFiles.dropboxInfo;
import static com.renrilin.detect.CloudStorageTestFiles.provider;
import static com.renrilin.detect.CloudStorageTestFiles.sqlite;
import static com.renrilin.detect.CloudStorageTestFiles.write;
import static com.renrilin.detect.PersonalCloudStorageType.DROPBOX;
import static com.renrilin.detect.PersonalCloudStorageType.ICLOUD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudStorageDetectorTest {

	private static final String OS_NAME = "standin.os.name";
	private static final String QUERY = "SELECT data_value FROM data WHERE entry_key = ?";

	@TempDir
	Path tmp;

	@AfterEach
	void clearOs() {
		System.clearProperty(OS_NAME);
	}

	@Test
	void gathersTheProvidersOfTheRunningOs() throws Exception {
		// The canonical form makes the paths the providers report, which are built from this home,
		// match the expected File paths exactly.
		File home = tmp.toFile().getCanonicalFile();
		File macDropbox = dir(home, "Dropbox");
		File winDropbox = dir(home, "WinDropbox");
		dropboxInfo(new File(home, ".dropbox/info.json"), macDropbox.getPath(), null);
		// Both apps' files live in one home; which one is read depends only on the OS the detector
		// picks.
		dropboxInfo(new File(home, "AppData/Local/Dropbox/info.json"), winDropbox.getPath(), null);
		File mobileDocs = dir(home, "Library/Mobile Documents");
		File iCloudDrive = dir(home, "iCloudDrive");

		System.setProperty(OS_NAME, "Mac OS X");
		// Order is part of the result: Dropbox comes before iCloud.
		assertEquals(List.of(provider(DROPBOX, macDropbox), provider(ICLOUD, mobileDocs)),
				new CloudStorageDetector(home.getPath()).getStorageProviders());

		System.setProperty(OS_NAME, "Windows 10");
		assertEquals(List.of(provider(DROPBOX, winDropbox), provider(ICLOUD, iCloudDrive)),
				new CloudStorageDetector(home.getPath()).getStorageProviders());

		MacCloudStorageLocationProvider mac = new MacCloudStorageLocationProvider(home.getPath());
		// The rooted file service maps paths starting with /Volumes/ into the temp home, so the
		// mounted Google Drive folder can be faked there.
		mac.setFileUtilityService(CloudStorageTestFiles.rootedAt(home, "/Volumes/"));
		File myDrive = dir(home, "Volumes/GoogleDrive/My Drive");
		// The OS property still says Windows here, yet the mac provider passed in is used, so an
		// explicit provider overrides detection.
		assertTrue(new CloudStorageDetector(home.getPath(), mac).getStorageProviders()
				.contains(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_FILE_STREAM, myDrive.getAbsolutePath())));

		System.setProperty(OS_NAME, "Linux");
		// An unsupported OS fails in the constructor, not on lookup.
		assertThrows(InvalidOSDetectionException.class, () -> new CloudStorageDetector(home.getPath()));
	}

	@Test
	void dropboxPathBesideRootPathIsItsOwnProviderButOneBelowIsNot() throws Exception {
		File home = tmp.toFile().getCanonicalFile();
		File rootPath = dir(home, "u/Dropbox");
		// "u/Dropbox (Team)" starts with the text of the root path but is a sibling of it, so it
		// must be reported as its own provider.
		File team = dir(home, "u/Dropbox (Team)");
		File below = dir(rootPath, "Team");
		MacCloudStorageLocationProvider p = new MacCloudStorageLocationProvider(home.getPath());
		File info = new File(home, ".dropbox/info.json");

		dropboxInfo(info, team.getPath(), rootPath.getPath());
		assertEquals(Set.of(provider(DROPBOX, rootPath), provider(DROPBOX, team)), Set.copyOf(p.getDropBoxLocations()));

		// A path inside the root folder is covered by the root provider and adds nothing.
		dropboxInfo(info, below.getPath(), rootPath.getPath());
		assertEquals(List.of(provider(DROPBOX, rootPath)), p.getDropBoxLocations());

		// Truncated JSON yields an empty result rather than an exception.
		write(info, "{\"personal\": ", StandardCharsets.UTF_8);
		assertTrue(p.getDropBoxLocations().isEmpty());
	}

	@Test
	void sqliteLookupsReadTheRowsOfTheKeyAndTurnFailuresIntoEmpty() throws Exception {
		// Key/value rows: root_config__0 has "/a" twice and "/b" once, and local_sync_root_path
		// has "/c".
		File db = sqlite(new File(tmp.toFile(), "sync_config.db"), "data", "entry_key", "data_value",
				"root_config__0", "/a", "root_config__0", "/b", "root_config__0", "/a", "local_sync_root_path", "/c");
		SqliteDbFileUtils utils = new SqliteDbFileUtils();

		// The duplicate "/a" collapses into one set entry.
		assertEquals(Optional.of(Set.of("/a", "/b")), utils.getAllLocationFromSQLiteDatabase(db, QUERY, "root_config__0"));
		assertEquals(Optional.of("/c"), utils.getLocationFromSQLiteDatabase(db, QUERY, "local_sync_root_path"));
		assertEquals(Optional.empty(), utils.getLocationFromSQLiteDatabase(db, QUERY, "missing"));
		// A missing key gives Optional.empty for the single lookup but an empty set for the
		// all-rows lookup; the same holds below for a file that is not a database.
		assertEquals(Optional.of(Set.of()), utils.getAllLocationFromSQLiteDatabase(db, QUERY, "missing"));

		File notADb = write(new File(tmp.toFile(), "item_status.db"), "not a database", StandardCharsets.UTF_8);
		assertEquals(Optional.empty(), utils.getLocationFromSQLiteDatabase(notADb, QUERY, "local_sync_root_path"));
		assertEquals(Optional.of(Set.of()), utils.getAllLocationFromSQLiteDatabase(notADb, QUERY, "root_config__0"));
	}
}
