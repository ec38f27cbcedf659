/*
 * Looks up the Windows folders of Google Backup and Sync, Google File Stream, Dropbox, Box Sync,
 * Box Drive, OneDrive and iCloud by appending fixed suffixes to the user home given to the
 * constructor and testing the results on disk. Every File is made through the inherited
 * getFileUtilityService, so tests can redirect where paths point. Reading the apps' own files
 * (Google's database, Dropbox's info.json, Box's files) is left to inherited helpers; this class
 * only picks which file to read and when to fall back. OneDrive is handed to OneDriveLocator, and
 * each call builds a new collection without keeping state between calls.
 */
package com.renrilin.os.win.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.OneDriveLocator;
import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds folders used by personal cloud storage apps under one user's home directory on Windows;
 * every lookup returns an empty collection when nothing is found.
 */
public class WinCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {

    private static final Logger log = LoggerFactory.getLogger(WinCloudStorageLocationProvider.class);

    /**
     * This is the separator of the running JVM, so on other systems the suffixes use "/" and the
     * same layout can be built under any home folder.
     */
    private static final String S = File.separator;
    private static final String APP_DATA_LOCAL = S + "AppData" + S + "Local";
    private static final String APP_DATA_ROAMING = S + "AppData" + S + "Roaming";

    private final String userHomeDirectory;

    private static final String GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION = APP_DATA_LOCAL + S + "Google" + S + "Drive" + S + "user_default" + S + "sync_config.db";
    /** Drive where Google File Stream is mounted. */
    static final String GOOGLE_FILE_STREAM_VOLUME_LOCATION = "G:" + S;

    private static final String DROPBOX_LOCAL_INFO_LOCATION = APP_DATA_LOCAL + S + "Dropbox" + S + "info.json";
    private static final String DROPBOX_ROAMING_INFO_LOCATION = APP_DATA_ROAMING + S + "Dropbox" + S + "info.json";

    /**
     * The Box Sync install folder holds both item_status.db and sync_root_folder.txt, and the
     * default folder is "Box Sync" directly in the home.
     */
    private static final String BOX_SYNC_INSTALL_FOLDER_LOCATION = APP_DATA_LOCAL + S + "Box Sync";
    private static final String BOX_SYNC_INFO_LOCATION = BOX_SYNC_INSTALL_FOLDER_LOCATION + S + "item_status.db";
    private static final String BOX_SYNC_DEFAULT_LOCATION = S + "Box Sync";
    private static final String BOX_SYNC_FOLDER_TXT_FILE_RELATIVE_PATH = S + "sync_root_folder.txt";

    /**
     * Box Drive uses the same three pieces as Box Sync, but its text file sits under data\shell in
     * the install folder and its default folder is "Box".
     */
    private static final String BOX_DRIVE_DEFAULT_LOCATION = S + "Box";
    private static final String BOX_DRIVE_INSTALL_FOLDER_LOCATION = APP_DATA_LOCAL + S + "Box" + S + "Box";
    private static final String BOX_DRIVE_FOLDER_TXT_FILE_RELATIVE_PATH = S + "data" + S + "shell" + S + "sync_root_folder.txt";

    private static final String I_CLOUD_LOCATION = S + "iCloudDrive";

    public WinCloudStorageLocationProvider(String userHome) {
        // Paths are built by appending fixed suffixes to this value, so it must be given without a
        // trailing separator, e.g. "C:\Users\a" + "\AppData\Local\Dropbox\info.json".
        Preconditions.checkArgument(userHome != null, "userHome cannot be null");
        userHomeDirectory = userHome;
    }

    @Override
    public List<CloudStorageProvider> getGoogleBackupAndSyncLocations() {
        // The existence of this database is the test for an installation; the folder paths are
        // then read from it by the inherited helper.
        File dbLocation = getFileUtilityService().newFile(userHomeDirectory + GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION);
        if (!dbLocation.isFile()) {
            log.info("No Google Backup and Sync (or Drive) installations detected");
            return new ArrayList<>();
        }

        // Each path that is not currently a directory is logged and skipped.
        List<CloudStorageProvider> providers = new ArrayList<>();
        for (String location : getGoogleBackupAndSyncFolderPaths(dbLocation)) {
            // Each path is checked on disk, so a folder still listed in the database but since
            // removed is not reported.
            if (!isFilePathADirectory(location)) {
                log.warn("Directory missing at expected Google Backup and Sync location: {}", location);
            } else {
                log.trace("Adding cloudStorageProvider to {} provider list. Provider location = {}", PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC, location);
                providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC, location));
            }
        }

        return providers;
    }

    @Override
    public List<CloudStorageProvider> getGoogleFileStreamLocations() {
        List<CloudStorageProvider> providers = new ArrayList<>();

        // The two subfolders are checked only when the drive itself is a directory; each is added
        // independently if present.
        if (!getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION).isDirectory()) {
            log.info("No Google File Stream installations detected");
            return providers;
        }

        // On Windows these resolve to G:\My Drive and G:\Team Drives; the drive path is absolute
        // and not tied to the user home.
        File streamMyDriveDir = getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION + "My Drive");
        File streamTeamDrivesDir = getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION + "Team Drives");

        if (streamMyDriveDir.isDirectory()) {
            log.debug("Google File Stream storage provider found. Path = {}", streamMyDriveDir.getAbsolutePath());
            // getAbsolutePath gives the full path even when the file service returns a relative
            // File.
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_FILE_STREAM, streamMyDriveDir.getAbsolutePath()));
        } else {
            log.warn("There was an unexpected problem locating the Google File Stream 'My Drive' directory. No Directory was found at the Expected path = {}.", streamMyDriveDir.getAbsolutePath());
        }

        if (streamTeamDrivesDir.isDirectory()) {
            log.debug("Google File Stream storage provider found. Path = {}", streamTeamDrivesDir.getAbsolutePath());
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_FILE_STREAM, streamTeamDrivesDir.getAbsolutePath()));
        } else {
            log.warn("There was an unexpected problem locating the Google File Stream 'Team Drives' directory. No Directory was found at the Expected path = {}.", streamTeamDrivesDir.getAbsolutePath());
        }

        return providers;
    }

    @Override
    public List<CloudStorageProvider> getDropBoxLocations() {
        // Dropbox keeps info.json under Local or Roaming app data; the first one present is used.
        for (String infoLocation : new String[] {DROPBOX_LOCAL_INFO_LOCATION, DROPBOX_ROAMING_INFO_LOCATION}) {
            File dropBoxInfoFile = getFileUtilityService().newFile(userHomeDirectory + infoLocation);
            // isFile rather than exists, so a directory named info.json is not taken for the file.
            if (dropBoxInfoFile.isFile()) {
                // Returns as soon as the Local file exists, even if it yields no providers; the
                // Roaming file is then not read.
                return getDropboxInfo(dropBoxInfoFile);
            }
        }

        log.info("No DropBox installations detected");
        return new ArrayList<>();
    }

    @Override
    public Set<CloudStorageProvider> getBoxSyncLocations() {
        File dbLocation = getFileUtilityService().newFile(userHomeDirectory + BOX_SYNC_INFO_LOCATION);
        if (dbLocation.isFile()) {
            // The set merges a provider that is reported both from the database and from the
            // folder lookups when the two are equal.
            Set<CloudStorageProvider> providers = new HashSet<>(getBoxSyncInfo(dbLocation));
            // Also check the folder named in sync_root_folder.txt and the default 'Box Sync' folder in the user's home directory
            providers.addAll(getBoxAppLocationsImpl(userHomeDirectory + BOX_SYNC_INSTALL_FOLDER_LOCATION, BOX_SYNC_FOLDER_TXT_FILE_RELATIVE_PATH, userHomeDirectory + BOX_SYNC_DEFAULT_LOCATION, PersonalCloudStorageType.BOX));

            // When the database is present but neither source finds anything, control falls
            // through to the same log and empty result as a missing database.
            if (providers.size() > 0) {
                return providers;
            }
        }

        log.info("No Box Sync installations detected");
        return new HashSet<>();
    }

    @Override
    public List<CloudStorageProvider> getBoxDriveLocations() {
        // Unlike Box Sync, no database file has to exist before this lookup runs.
        List<CloudStorageProvider> providers = getBoxAppLocationsImpl(userHomeDirectory + BOX_DRIVE_INSTALL_FOLDER_LOCATION, BOX_DRIVE_FOLDER_TXT_FILE_RELATIVE_PATH, userHomeDirectory + BOX_DRIVE_DEFAULT_LOCATION, PersonalCloudStorageType.BOX_DRIVE);

        if (providers.size() > 0) {
            return providers;
        }

        log.info("No Box Drive installations detected");
        return new ArrayList<>();
    }

    @Override public List<CloudStorageProvider> getOneDriveLocations() {
        // OneDrive detection is left to OneDriveLocator with Os.Windows; its list is returned
        // unchanged, and the empty check below only decides whether to log.
        OneDriveLocator locator = new OneDriveLocator(Os.Windows, userHomeDirectory);
        List<CloudStorageProvider> results = locator.findProviders();

        if (results.isEmpty()) {
            log.info("No OneDrive installations detected");
        }

        return results;
    }

    @Override public List<CloudStorageProvider> getICloudLocations() {
        // iCloud is looked for only as the iCloudDrive folder directly under the home, e.g.
        // C:\Users\a\iCloudDrive.
        File file = getFileUtilityService().newFile(userHomeDirectory + I_CLOUD_LOCATION);
        List<CloudStorageProvider> providers = new ArrayList<>();

        if (file.isDirectory()) {
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.ICLOUD, file.getAbsolutePath()));
        } else {
            log.info("No iCloud location detected");
        }

        return providers;
    }

    /**
     * Windows has no extra locations beyond the named providers.
     */
    @Override public List<CloudStorageProvider> getPlatformSpecificLocations() {
        return new ArrayList<>();
    }
}
