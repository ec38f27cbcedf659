/*
 * Builds a home folder and a filesystem root under a temp directory, laying out each sync app's
 * config file, database or folder where the provider looks. It then checks the locations
 * MacCloudStorageLocationProvider reports for each service. The first test supplies everything,
 * plus entries that point at folders that were never made, and expects only the existing ones. The
 * second gives each service its config without the folder, database or app that is also needed,
 * and expects nothing.
 */
package com.renrilin.os.mac.detect;

import static com.renrilin.detect.CloudStorageTestFiles.dir;
import static com.renrilin.detect.CloudStorageTestFiles.dropboxInfo;
import static com.renrilin.detect.CloudStorageTestFiles.provider;
import static com.renrilin.detect.CloudStorageTestFiles.rootedAt;
import static com.renrilin.detect.CloudStorageTestFiles.sqlite;
import static com.renrilin.detect.CloudStorageTestFiles.write;
import static com.renrilin.detect.PersonalCloudStorageType.BOX;
import static com.renrilin.detect.PersonalCloudStorageType.BOX_DRIVE;
import static com.renrilin.detect.PersonalCloudStorageType.DROPBOX;
import static com.renrilin.detect.PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC;
import static com.renrilin.detect.PersonalCloudStorageType.GOOGLE_FILE_STREAM;
import static com.renrilin.detect.PersonalCloudStorageType.ICLOUD;
import static com.renrilin.detect.PersonalCloudStorageType.ONEDRIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacCloudStorageLocationProviderTest {

	/**
	 * These paths are relative to the home folder.
	 */
	private static final String APP_SUPPORT = "Library/Application Support/";
	private static final String BOX_SYNC_DB = APP_SUPPORT + "Box/Box Sync/item_status.db";
	private static final String GOOGLE_DB = APP_SUPPORT + "Google/Drive/user_default/sync_config.db";
	private static final String ONEDRIVE_SETTINGS = APP_SUPPORT + "OneDrive/settings/";

	@TempDir
	Path tmp;

	/**
	 * rootedAt maps /Applications/ and /Volumes/ into root, so the Backup and Sync app check and
	 * the GoogleDrive mount resolve inside the temp tree.
	 */
	private MacCloudStorageLocationProvider macProvider(File root, File home) {
		MacCloudStorageLocationProvider p = new MacCloudStorageLocationProvider(home.getPath());
		p.setFileUtilityService(rootedAt(root, "/Applications/", "/Volumes/"));
		return p;
	}

	@Test
	void findsEachLaidOutFolderAndNotTheMissingOnes() throws Exception {
		// The root is canonicalized before any path is built from it, so each expected File is a
		// resolved path.
		File root = tmp.toFile().getCanonicalFile();
		File home = dir(root, "home");
		dropboxInfo(new File(home, ".dropbox/info.json"), dir(home, "Dropbox").getPath(), null);
		File boxed = dir(home, "Boxed");
		File boxSyncDefault = dir(home, "Box Sync");
		// The database names Boxed as the sync root, and the default Box Sync folder also exists.
		// Both are expected, compared as a set.
		sqlite(new File(home, BOX_SYNC_DB), "item_status_configuration", "name", "value", "sync_root_sys_path", boxed.getPath());
		File boxDrive = dir(home, "BoxDriveRoot");
		write(new File(home, APP_SUPPORT + "Box/Box/data/shell/sync_root_folder.txt"), boxDrive.getPath(), UTF_8);
		File photos = dir(home, "Photos");
		File drive = dir(home, "Google Drive");
		// The key root_config__0 appears twice, the second time naming a folder that does not
		// exist. Only Photos and the local_sync_root_path folder are expected, in any order.
		sqlite(new File(home, GOOGLE_DB), "data", "entry_key", "data_value", "root_config__0", photos.getPath(),
				"root_config__0", new File(home, "Gone").getPath(), "local_sync_root_path", drive.getPath());
		// The app folder under Applications is needed for the Backup and Sync locations; the
		// second test has the database but no app and gets nothing.
		dir(root, "Applications/Backup and Sync.app");
		File myDrive = dir(root, "Volumes/GoogleDrive/My Drive");
		File oneDrive = dir(home, "OneDrive");
		File oneDriveAcme = dir(home, "OneDrive - Acme");
		// global.ini gives the cid, and the ini file named after it holds the library path. The
		// spacing around "=" differs between the two accounts, and both are read.
		write(new File(home, ONEDRIVE_SETTINGS + "Personal/global.ini"), "cid = abc\n", UTF_8);
		write(new File(home, ONEDRIVE_SETTINGS + "Personal/abc.ini"), "library = 1 4 A1 \"OneDrive\" personal \"" + oneDrive + "\"\n", UTF_8);
		write(new File(home, ONEDRIVE_SETTINGS + "Business1/global.ini"), "cid=biz\n", UTF_8);
		// libraryScope lists the Acme folder and a missing one, so only the Acme folder is
		// expected.
		write(new File(home, ONEDRIVE_SETTINGS + "Business1/biz.ini"),
				"libraryScope = 0 \"" + oneDriveAcme + "\" \"" + new File(home, "OneDrive - Gone") + "\"\n", UTF_8);
		File mobileDocs = dir(home, "Library/Mobile Documents");
		File iCloudDocs = dir(mobileDocs, "com~apple~CloudDocs/Documents");

		MacCloudStorageLocationProvider p = macProvider(root, home);

		assertEquals(List.of(provider(DROPBOX, new File(home, "Dropbox"))), p.getDropBoxLocations());
		assertEquals(Set.of(provider(BOX, boxed), provider(BOX, boxSyncDefault)), p.getBoxSyncLocations());
		assertEquals(List.of(provider(BOX_DRIVE, boxDrive)), p.getBoxDriveLocations());
		assertEquals(Set.of(provider(GOOGLE_BACKUP_AND_SYNC, photos), provider(GOOGLE_BACKUP_AND_SYNC, drive)),
				new HashSet<>(p.getGoogleBackupAndSyncLocations()));
		assertEquals(List.of(provider(GOOGLE_FILE_STREAM, myDrive)), p.getGoogleFileStreamLocations());
		assertEquals(List.of(provider(ONEDRIVE, oneDrive), provider(ONEDRIVE, oneDriveAcme)), p.getOneDriveLocations());
		// Mobile Documents and the CloudDocs Documents folder below it are both reported, in that
		// order.
		assertEquals(List.of(provider(ICLOUD, mobileDocs), provider(ICLOUD, iCloudDocs)), p.getICloudLocations());
		assertTrue(p.getPlatformSpecificLocations().isEmpty());
	}

	@Test
	void appFilesWithoutTheirFolderDatabaseOrAppFindNothing() throws Exception {
		File root = tmp.toFile().getCanonicalFile();
		File home = dir(root, "home");
		// Dropbox's info names a folder that is never created.
		dropboxInfo(new File(home, ".dropbox/info.json"), new File(home, "Dropbox").getPath(), null);
		dir(home, "Box Sync"); // no Box Sync database
		// The Box Drive text file names a folder that does not exist.
		write(new File(home, APP_SUPPORT + "Box/Box/data/shell/sync_root_folder.txt"), new File(home, "Nope").getPath(), UTF_8);
		sqlite(new File(home, GOOGLE_DB), "data", "entry_key", "data_value", "local_sync_root_path", dir(home, "Google Drive").getPath());
		dir(root, "Volumes/GoogleDrive"); // mounted, but neither drive folder inside
		// global.ini has no cid key, so no account ini is looked up.
		write(new File(home, ONEDRIVE_SETTINGS + "Personal/global.ini"), "other = abc\n", UTF_8);

		MacCloudStorageLocationProvider p = macProvider(root, home); // and no app under Applications

		assertTrue(p.getDropBoxLocations().isEmpty());
		assertTrue(p.getBoxSyncLocations().isEmpty());
		assertTrue(p.getBoxDriveLocations().isEmpty());
		assertTrue(p.getGoogleBackupAndSyncLocations().isEmpty());
		assertTrue(p.getGoogleFileStreamLocations().isEmpty());
		assertTrue(p.getOneDriveLocations().isEmpty());
		assertTrue(p.getICloudLocations().isEmpty());
	}
}
