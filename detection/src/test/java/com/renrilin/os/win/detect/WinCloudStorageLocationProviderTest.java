/*
 * Checks the Windows cloud-storage locator against a fake home folder built under a JUnit temp
 * folder with the CloudStorageTestFiles helpers. Each test lays out config files and folders,
 * creates the locator on the home path, and swaps in the file service from rootedAt(root, "G:")
 * before calling any getter. It then compares each getter with the folders it should report. The
 * first test includes decoys that must be passed over; the second shows that a bare home gives
 * empty results from every getter.
 */
package com.renrilin.os.win.detect;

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
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinCloudStorageLocationProviderTest {

	private static final String LOCAL = "AppData/Local/";
	private static final String ONEDRIVE_SETTINGS = LOCAL + "Microsoft/OneDrive/settings/";

	@TempDir
	Path tmp;

	@Test
	void findsEachLaidOutFolderAndNotTheMissingOnes() throws Exception {
		// Canonical form, so the expected Files are built from the same resolved path the locator
		// is handed; a temp path reached through a link could otherwise give unequal Files.
		File root = tmp.toFile().getCanonicalFile();
		File home = dir(root, "home");
		dropboxInfo(new File(home, "AppData/Roaming/Dropbox/info.json"), dir(home, "Dropbox").getPath(), null);
		File boxed = dir(home, "Boxed");
		File boxTxt = dir(home, "BoxTxt");
		dir(home, "Box Sync"); // default, passed over since sync_root_folder.txt names a folder
		// Box Sync gets two folders: Boxed from the sync_root_sys_path row of item_status.db and
		// BoxTxt from sync_root_folder.txt. That is why the expectation is an unordered Set
		// without the default folder.
		sqlite(new File(home, LOCAL + "Box Sync/item_status.db"), "item_status_configuration", "name", "value", "sync_root_sys_path", boxed.getPath());
		write(new File(home, LOCAL + "Box Sync/sync_root_folder.txt"), boxTxt.getPath(), UTF_8);
		dir(home, LOCAL + "Box/Box");
		File boxDrive = dir(home, "Box");
		File drive = dir(home, "Google Drive");
		// Two rows: root_config__0 names Gone, which is never created, and local_sync_root_path
		// names drive; only drive is expected back.
		sqlite(new File(home, LOCAL + "Google/Drive/user_default/sync_config.db"), "data", "entry_key", "data_value",
				"root_config__0", new File(home, "Gone").getPath(), "local_sync_root_path", drive.getPath());
		// Made under the temp root rather than on a real G: drive; the file service from rootedAt
		// is what lets the locator find them, with My Drive listed first.
		File myDrive = dir(root, "G:/My Drive");
		File teamDrives = dir(root, "G:/Team Drives");
		File oneDrive = dir(home, "OneDrive");
		// OneDrive settings are UTF-16LE with CRLF line ends: the cid in global.ini names abc.ini,
		// whose library line ends with the quoted folder path. Business1 names biz, which has no
		// ini file, so only one OneDrive entry is expected.
		write(new File(home, ONEDRIVE_SETTINGS + "Personal/global.ini"), "cid = abc\r\n", UTF_16LE);
		write(new File(home, ONEDRIVE_SETTINGS + "Personal/abc.ini"), "library = 1 4 A1 \"OneDrive\" personal \"" + oneDrive + "\"\r\n", UTF_16LE);
		write(new File(home, ONEDRIVE_SETTINGS + "Business1/global.ini"), "cid = biz\r\n", UTF_16LE); // biz.ini missing
		File iCloud = dir(home, "iCloudDrive");

		WinCloudStorageLocationProvider p = new WinCloudStorageLocationProvider(home.getPath());
		p.setFileUtilityService(rootedAt(root, "G:"));

		assertEquals(List.of(provider(DROPBOX, new File(home, "Dropbox"))), p.getDropBoxLocations());
		assertEquals(Set.of(provider(BOX, boxed), provider(BOX, boxTxt)), p.getBoxSyncLocations());
		assertEquals(List.of(provider(BOX_DRIVE, boxDrive)), p.getBoxDriveLocations());
		assertEquals(List.of(provider(GOOGLE_BACKUP_AND_SYNC, drive)), p.getGoogleBackupAndSyncLocations());
		assertEquals(List.of(provider(GOOGLE_FILE_STREAM, myDrive), provider(GOOGLE_FILE_STREAM, teamDrives)), p.getGoogleFileStreamLocations());
		assertEquals(List.of(provider(ONEDRIVE, oneDrive)), p.getOneDriveLocations());
		assertEquals(List.of(provider(ICLOUD, iCloud)), p.getICloudLocations());
		assertTrue(p.getPlatformSpecificLocations().isEmpty());
	}

	@Test
	void emptyHomeFindsNothing() throws Exception {
		File root = tmp.toFile().getCanonicalFile();
		WinCloudStorageLocationProvider p = new WinCloudStorageLocationProvider(dir(root, "home").getPath());
		p.setFileUtilityService(rootedAt(root, "G:"));

		assertTrue(p.getDropBoxLocations().isEmpty());
		assertTrue(p.getBoxSyncLocations().isEmpty());
		assertTrue(p.getBoxDriveLocations().isEmpty());
		assertTrue(p.getGoogleBackupAndSyncLocations().isEmpty());
		assertTrue(p.getGoogleFileStreamLocations().isEmpty());
		assertTrue(p.getOneDriveLocations().isEmpty());
		assertTrue(p.getICloudLocations().isEmpty());
	}
}
