/*
 * Finds the local folders of personal cloud storage clients on macOS and turns each one into a
 * CloudStorageProvider tagged with a PersonalCloudStorageType. It probes fixed paths under the
 * user's home directory, /Applications and /Volumes. Every file is created through the inherited
 * getFileUtilityService().newFile. Reading Google, Dropbox and Box config files is left to
 * inherited helpers: getGoogleBackupAndSyncFolderPaths, getDropboxInfo, getBoxSyncInfo and
 * getBoxAppLocationsImpl. When nothing is found, each lookup logs at info level and returns an
 * empty collection instead of null.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.OneDriveLocator;
import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MacCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {

    private static final Logger log = LoggerFactory.getLogger(MacCloudStorageLocationProvider.class);

    /**
     * The path constants begin with "/" and are appended directly, so "/Users/a" plus
     * DROPBOX_INFO_LOCATION gives "/Users/a/.dropbox/info.json".
     */
    private final String userHomeDirectory;

    /**
     * Constants starting with "/Library", "/.dropbox" or "/Box" are joined to the home directory.
     * The "/Applications" and "/Volumes" constants are used as absolute paths.
     */
    private static final String GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION = "/Library/Application Support/Google/Drive/user_default/sync_config.db";
    private static final String GOOGLE_BACKUP_AND_SYNC_APP_FILE_LOCATION = "/Applications/Backup and Sync.app";
    private static final String GOOGLE_DRIVE_APP_FILE_LOCATION = "/Applications/Google Drive.app";
    /** Volume location where Google File Stream is mounted. */
    static final String GOOGLE_FILE_STREAM_VOLUME_LOCATION = "/Volumes/GoogleDrive/";

    private static final String DROPBOX_INFO_LOCATION = "/.dropbox/info.json";

    private static final String BOX_SYNC_INFO_LOCATION = "/Library/Application Support/Box/Box Sync/item_status.db";
    private static final String BOX_SYNC_DEFAULT_LOCATION = "/Box Sync";
    private static final String BOX_SYNC_INSTALL_FOLDER_LOCATION = "/Library/Application Support/Box/Box Sync";
    private static final String BOX_SYNC_FOLDER_TXT_FILE_RELATIVE_PATH = "/sync_root_folder.txt";

    private static final String BOX_DRIVE_DEFAULT_LOCATION = "/Box";
    private static final String BOX_DRIVE_INSTALL_FOLDER_LOCATION = "/Library/Application Support/Box/Box";
    private static final String BOX_DRIVE_FOLDER_TXT_FILE_RELATIVE_PATH = "/data/shell/sync_root_folder.txt";

    private static final String I_CLOUD_LOCATION = "/Library/Mobile Documents";
    private static final String I_CLOUD_DOCUMENTS = "/com~apple~CloudDocs/Documents";
    private static final String I_CLOUD_DESKTOP = "/com~apple~CloudDocs/Desktop";

    public MacCloudStorageLocationProvider(String homeDirectory) {
        // Null raises IllegalArgumentException. An empty string is accepted, and the joined paths
        // then start from the filesystem root.
        Preconditions.checkArgument(homeDirectory != null, "homeDirectory cannot be null");
        userHomeDirectory = homeDirectory;
    }

    @Override
    public List<CloudStorageProvider> getGoogleBackupAndSyncLocations() {
        File dbLocation = getFileUtilityService().newFile(userHomeDirectory + GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION);
        File backupAndSyncAppFile = getFileUtilityService().newFile(GOOGLE_BACKUP_AND_SYNC_APP_FILE_LOCATION);
        File driveAppFile = getFileUtilityService().newFile(GOOGLE_DRIVE_APP_FILE_LOCATION);
        boolean dbLocationFileIsFile = dbLocation.isFile();
        boolean backupAndSyncAppFileExists = backupAndSyncAppFile.exists();
        boolean driveAppFileExists = driveAppFile.exists();

        // Needs the config database plus at least one of the two apps. For example, the database
        // with only Google Drive.app present goes on to read the folders.
        if (!dbLocationFileIsFile || (!backupAndSyncAppFileExists && !driveAppFileExists)) {
            log.info("No Google Backup and Sync (or Drive) installations detected. dbLocationIsFile = {}, backupAndSyncAppFileExists = {}, driveAppFileExists = {}", dbLocationFileIsFile, backupAndSyncAppFileExists, driveAppFileExists);
            return new ArrayList<>();
        }

        Set<String> syncedFolderLocations = getGoogleBackupAndSyncFolderPaths(dbLocation);
        return getMacCloudStorageProvidersFromDirPaths(syncedFolderLocations);
    }

    /**
     * Keeps each path only if isFilePathADirectory holds for it, and tags every kept path as
     * GOOGLE_BACKUP_AND_SYNC. An empty set gives an empty list, and null raises
     * IllegalArgumentException.
     */
    public List<CloudStorageProvider> getMacCloudStorageProvidersFromDirPaths(Set<String> syncedFolderLocations) {
        Preconditions.checkArgument(syncedFolderLocations != null);

        List<CloudStorageProvider> providers = new ArrayList<>();
        for (String location : syncedFolderLocations) {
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

        // The base volume must be a directory first. "My Drive" and "Team Drives" are then checked
        // separately, so the result holds 0, 1 or 2 providers. The constant ends in "/", so the
        // joins give "/Volumes/GoogleDrive/My Drive".
        if (!getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION).isDirectory()) {
            log.info("No Google File Stream installations detected");
            return  providers;
        }

        File streamMyDriveDir = getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION + "My Drive");
        File streamTeamDrivesDir = getFileUtilityService().newFile(GOOGLE_FILE_STREAM_VOLUME_LOCATION + "Team Drives");
        boolean myDriveIsDir = streamMyDriveDir.isDirectory();
        boolean teamDriveIsDir = streamTeamDrivesDir.isDirectory();

        if (myDriveIsDir) {
            log.debug("Google File Stream storage provider found. Path = {}", streamMyDriveDir.getAbsolutePath());
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_FILE_STREAM, streamMyDriveDir.getAbsolutePath()));
        } else {
            log.warn("There was an unexpected problem locating the Google File Stream 'My Drive' directory. No Directory was found at the Expected path = {}.", streamMyDriveDir.getAbsolutePath());
        }

        if (teamDriveIsDir) {
            log.debug("Google File Stream storage provider found. Path = {}", streamTeamDrivesDir.getAbsolutePath());
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_FILE_STREAM, streamTeamDrivesDir.getAbsolutePath()));
        } else {
            log.warn("There was an unexpected problem locating the Google File Stream 'Team Drives' directory. No Directory was found at the Expected path = {}.", streamTeamDrivesDir.getAbsolutePath());
        }

        return providers;
    }

    @Override
    public List<CloudStorageProvider> getDropBoxLocations() {
        File dropBoxInfoFile = getFileUtilityService().newFile(userHomeDirectory + DROPBOX_INFO_LOCATION);
        // A directory at the info path fails isFile and is treated as no installation.
        if (!dropBoxInfoFile.exists() || !dropBoxInfoFile.isFile()) {
            log.info("No DropBox installations detected");
            return new ArrayList<>();
        }

        return getDropboxInfo(dropBoxInfoFile);
    }

    @Override
    public Set<CloudStorageProvider> getBoxSyncLocations() {
        File dbLocation = getFileUtilityService().newFile(userHomeDirectory + BOX_SYNC_INFO_LOCATION);
        // Without the database file the result is empty, even if a Box Sync folder exists. With
        // it, the providers read from the database and those from sync_root_folder.txt or the
        // default folder are merged in a HashSet, so equal providers collapse into one.
        if (dbLocation.isFile()) {
            Set<CloudStorageProvider> providers = new HashSet<>(getBoxSyncInfo(dbLocation));
            // Also check the folder named in sync_root_folder.txt and the default 'Box Sync' folder in the user's home directory
            providers.addAll(getBoxAppLocationsImpl(userHomeDirectory + BOX_SYNC_INSTALL_FOLDER_LOCATION, BOX_SYNC_FOLDER_TXT_FILE_RELATIVE_PATH, userHomeDirectory + BOX_SYNC_DEFAULT_LOCATION, PersonalCloudStorageType.BOX));

            // An empty merged set falls through to the log line and a new empty set.
            if (providers.size() > 0) {
                return providers;
            }
        }

        log.info("No Box Sync installations detected");
        return new HashSet<>();
    }

    @Override
    public List<CloudStorageProvider> getBoxDriveLocations() {
        // Unlike Box Sync, there is no database check here; the install folder, text file and
        // default folder are all handled by getBoxAppLocationsImpl.
        List<CloudStorageProvider> providers = getBoxAppLocationsImpl(userHomeDirectory + BOX_DRIVE_INSTALL_FOLDER_LOCATION, BOX_DRIVE_FOLDER_TXT_FILE_RELATIVE_PATH, userHomeDirectory + BOX_DRIVE_DEFAULT_LOCATION, PersonalCloudStorageType.BOX_DRIVE);

        if (providers.size() > 0) {
            return providers;
        }

        log.info("No Box Drive installations detected");
        return new ArrayList<>();
    }

    @Override public List<CloudStorageProvider> getOneDriveLocations() {
        // Delegates to OneDriveLocator with the macOS flag and returns its list unchanged. Only an
        // empty result is logged.
        OneDriveLocator locator = new OneDriveLocator(Os.Macintosh, userHomeDirectory);
        List<CloudStorageProvider> results = locator.findProviders();

        if (results.isEmpty()) {
            log.info("No OneDrive installations detected");
        }

        return results;
    }

    @Override public List<CloudStorageProvider> getICloudLocations() {
        String filePath = userHomeDirectory + I_CLOUD_LOCATION;
        File file = getFileUtilityService().newFile(filePath);
        List<CloudStorageProvider> providers = new ArrayList<>();

        // Adds the Mobile Documents folder itself, then its Documents and Desktop folders under
        // com~apple~CloudDocs, so up to three providers.
        if (file.isDirectory()) {
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.ICLOUD, file.getAbsolutePath()));
            providers.addAll(getStorageProvidersForICloudDocumentsAndDesktop(filePath));
        } else {
            log.info("No iCloud location detected");
        }

        return providers;
    }

    /** Gets the iCloud Documents and Desktop folder locations if they exist. They could be a symbolic link to another volume */
    private List<CloudStorageProvider> getStorageProvidersForICloudDocumentsAndDesktop(String mobileDocsPath) {
        List<CloudStorageProvider> providers = new ArrayList<>();
        String docPath = mobileDocsPath + I_CLOUD_DOCUMENTS;
        String desktopPath = mobileDocsPath + I_CLOUD_DESKTOP;
        File docFile = getFileUtilityService().newFile(docPath);
        File desktopFile = getFileUtilityService().newFile(desktopPath);

        for (File file : Arrays.asList(docFile, desktopFile)) {
            if (file.isDirectory()) {
                try {
                    // getCanonicalPath resolves symbolic links, so a Documents folder linked onto
                    // another volume is recorded at its target. An IOException skips only that
                    // folder.
                    String resolvedPath = file.getCanonicalPath();
                    providers.add(new CloudStorageProvider(PersonalCloudStorageType.ICLOUD, resolvedPath));
                } catch(IOException ioe) {
                    log.debug("An error occurred when trying to resolve the canonical path of the folder. folderPath = {}", file.getAbsolutePath());
                }
            }
        }

        return providers;
    }

    /**
     * Adds no macOS-specific locations beyond the named providers.
     */
    @Override public List<CloudStorageProvider> getPlatformSpecificLocations() {
        return new ArrayList<>();
    }
}
