/*
 * Turns sync-client configuration found on disk into CloudStorageProvider entries, as shared
 * helpers for ICloudStorageLocationProvider subclasses. A Dropbox JSON file is read as UTF-8, and
 * its "business" and "personal" objects each yield zero to two folders. A SQLite database yields
 * either Google Backup and Sync paths or a Box Sync root, through SqliteDbFileUtils. A Box app's
 * folder comes from a text file under its install folder, with a default location as fallback.
 * Dropbox and Box paths are kept only if they are existing directories, while Google paths are
 * returned unchecked.
 */
package com.renrilin.detect;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCloudStorageLocationProvider implements ICloudStorageLocationProvider {

    /**
     * The logger is keyed on the interface, so this class's messages appear under
     * ICloudStorageLocationProvider's name.
     */
    private static final Logger log = LoggerFactory.getLogger(ICloudStorageLocationProvider.class);

    /**
     * Created eagerly and replaced only through setFileUtilityService; the Box lookups go through
     * it.
     */
    private FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * Runs every database query in this class; setSqliteDbFileUtils replaces it.
     */
    private SqliteDbFileUtils sqliteDbFileUtils = new SqliteDbFileUtils();

    /**
     * Business entries come before personal ones, and a missing section adds nothing. An
     * unreadable file or invalid JSON is logged at warn level and returns the empty, still mutable
     * list.
     */
    protected List<CloudStorageProvider> getDropboxInfo(File jsonFile) {
        List<CloudStorageProvider> providers = new ArrayList<>();
        final byte[] bytes;
        try {
            bytes = readAllBytesFromFile(jsonFile);
        } catch (IOException e) {
            log.warn(e.getMessage());
            return providers;
        }
        // The bytes are decoded as UTF-8 before JSON parsing.
        String fileContents = Utf8.newString(bytes);

        final JSONObject rawJson;
        try {
            rawJson = new JSONObject(fileContents);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return providers;
        }

        // optJSONObject gives null when the key is absent or not an object;
        // createCloudStorageProviderFromDropboxJson turns that null into an empty list.
        JSONObject businessDict = rawJson.optJSONObject("business");
        JSONObject userDict = rawJson.optJSONObject("personal");

        providers.addAll(createCloudStorageProviderFromDropboxJson(businessDict));
        providers.addAll(createCloudStorageProviderFromDropboxJson(userDict));

        return providers;
    }

    /**
     * Public and not final, so a subclass can override where getDropboxInfo gets its bytes.
     */
    public byte[] readAllBytesFromFile(File file) throws
            IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Yields zero, one or two providers for one section. Example: root_path "/a/Dropbox" with path
     * "/b/Work" keeps both if they are directories; path "/a/Dropbox/Team" keeps only root_path;
     * an empty root_path with path "/b/Work" keeps path alone.
     */
    private List<CloudStorageProvider> createCloudStorageProviderFromDropboxJson(JSONObject jsonInstallInfo) {
        List<CloudStorageProvider> providers = new ArrayList<>();
        if (jsonInstallInfo == null) {
            return Collections.emptyList();
        }

        log.debug("Dropbox installInfo found. {}", jsonInstallInfo.toString());
        // optString returns an empty string for a missing key, which isNullOrEmpty then treats as
        // absent.
        String rootPath = jsonInstallInfo.optString("root_path");
        String path = jsonInstallInfo.optString("path");
        if (!StringUtil.isNullOrEmpty(rootPath)) {
            // A path comparison: path is contained only when it is rootPath or below it.
            if (!StringUtil.isNullOrEmpty(path) && !new File(path).toPath().startsWith(new File(rootPath).toPath())) {
                // Each path is checked on its own, so a missing rootPath directory does not stop
                // path from being added.
                log.trace("Path is not a child of rootPath. Adding both the path and the rootPath as separate cloudStorageProviders. path = {}, rootPath = {}", path, rootPath);
                if (isPathADirectory(rootPath)) {
                    providers.add(new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, rootPath));
                }
                if (isPathADirectory(path)) {
                    providers.add(new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, path));
                }
            } else {
                // Also reached when path is empty, so root_path alone decides the result.
                log.trace("Path is a child of the rootPath, or it does not exist. Attempting to add RootPath as cloudStorageProvider. path = {}, rootPath = {}", path, rootPath);
                if (isPathADirectory(rootPath)) {
                    providers.add(new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, rootPath));
                }
            }
        } else {
            if (!StringUtil.isNullOrEmpty(path)) {
                log.trace("No rootPath found, adding the path as a cloudStorageProvider. path = {}", path);
                if (isPathADirectory(path)) {
                    providers.add(new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, path));
                }
            } else {
                log.debug("No Path or rootPath was found in DropBox info.json file.");
                // Both keys are empty here; missing directories in the other branches also end in
                // an empty list, but a mutable one.
                return Collections.emptyList();
            }
        }

        return providers;
    }

    /**
     * Returns false both for a missing path and for a regular file. The warning mentions Dropbox
     * whichever caller uses it.
     */
    public boolean isPathADirectory(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            log.warn("Dropbox installation location is missing. Expected to find directory at path = {}", path);
            return false;
        }
        return true;
    }

    /**
     * Merges every value stored under root_config__0 with the single local_sync_root_path value
     * into one set, so a path found under both keys appears once. When the first query gives
     * nothing, a new HashSet is used so the sync root can still be added.
     */
    public Set<String> getGoogleBackupAndSyncFolderPaths(File databaseFile) {
        Set<String> syncedFolderLocations =
                sqliteDbFileUtils.getAllLocationFromSQLiteDatabase(databaseFile,
                        "SELECT data_value FROM data WHERE entry_key = ?",
                        "root_config__0").orElseGet(HashSet::new);

        Optional<String> local_sync_root_path = sqliteDbFileUtils.getLocationFromSQLiteDatabase(databaseFile,
                "SELECT data_value FROM data WHERE entry_key = ?",
                "local_sync_root_path");
        if (local_sync_root_path.isPresent()) {
            syncedFolderLocations.add(local_sync_root_path.get());
        } else {
            log.warn("Problem acquiring Google Drive local sync folder path from database");
        }
        if (syncedFolderLocations.isEmpty()) {
            log.warn("Problem acquiring Google Backup and Sync path from database. No paths to backed up folders where found.");
        }
        return syncedFolderLocations;
    }

    /**
     * Same test as isPathADirectory but without logging.
     */
    public boolean isFilePathADirectory(String filePath) {
        return new File(filePath).isDirectory();
    }

    /**
     * Returns at most one BOX entry, taken from sync_root_sys_path. A missing value or a
     * non-directory is logged and gives an empty list.
     */
    protected List<CloudStorageProvider> getBoxSyncInfo(File databaseFile) {
        List<CloudStorageProvider> providers = new ArrayList<>();
        Optional<String> location = sqliteDbFileUtils.getLocationFromSQLiteDatabase(databaseFile,
                "SELECT value FROM item_status_configuration WHERE name = ?",
                "sync_root_sys_path");
        if (!location.isPresent()) {
            log.warn("Problem acquiring Box Sync path from database");
            return providers;
        }
        File f = fileUtilityService.newFile(location.get());
        if (!f.isDirectory()) {
            log.warn("Directory missing at expected Box Sync location: {}", location.get());
            return providers;
        }
        providers.add(new CloudStorageProvider(PersonalCloudStorageType.BOX, location.get()));
        return providers;
    }

    /**
     * Resolves at most one folder. The install folder must exist; then the text file at the
     * install folder joined with the relative path is read and, if its contents name a directory,
     * used. The default location is tried only when that yields nothing.
     */
    protected List<CloudStorageProvider> getBoxAppLocationsImpl(
            String boxAppInstallFolderLocation,
            String boxFolderTxtFileRelativePath,
            String boxAppDefaultLocation,
            PersonalCloudStorageType boxAppType) {
        // Any other type throws IllegalArgumentException before the file system is touched.
        Preconditions.checkArgument(boxAppType == PersonalCloudStorageType.BOX || boxAppType == PersonalCloudStorageType.BOX_DRIVE);
        File boxAppInstallFolder = fileUtilityService.newFile(boxAppInstallFolderLocation);
        if (!boxAppInstallFolder.exists()) {
            log.debug("BoxAppInstallFolder was not found at path: {}", boxAppInstallFolder);
            return new ArrayList<>();
        }

        List<CloudStorageProvider> providers = new ArrayList<>();
        // Plain string concatenation, so the relative part must bring its own separator: "/x/Box"
        // plus "/root.txt" gives "/x/Box/root.txt".
        File boxAppRootFolderLocationFile = fileUtilityService.newFile(boxAppInstallFolderLocation+boxFolderTxtFileRelativePath);
        if (boxAppRootFolderLocationFile.isFile()) {
            try {
                String rootFolderPath = fileUtilityService.getFileContentsAsString(boxAppRootFolderLocationFile);
                if (!rootFolderPath.isEmpty()) {
                    log.debug("{} rootFolderPath = {} found.", boxAppType, rootFolderPath);
                    addBoxAppLocationToProvidersIfDirectory(fileUtilityService.newFile(rootFolderPath),
                            providers,
                            boxAppType);
                } else {
                    log.debug("{} rootFolderPath is empty. This means that though {} is installed, there is no sync folder location specified.", boxAppType, boxAppType);
                }
            } catch (IOException e) {
                // A read failure is only logged; control still falls through to the default
                // location.
                log.warn("Unable to read contents of file: {} to determine the location of the {} root folder. {}", boxAppInstallFolderLocation + boxFolderTxtFileRelativePath, boxAppType, e);
            }
        }

        // Runs when the text file is absent, empty, unreadable or names no directory.
        if (providers.size() == 0) {
            log.debug("Checking default {} folder location. If folder exists, we will watch it regardless of whether {} is currently running. Default location = {}", boxAppType, boxAppType, boxAppDefaultLocation);
            addBoxAppLocationToProvidersIfDirectory(fileUtilityService.newFile(boxAppDefaultLocation),
                    providers,
                    boxAppType);
        }

        // When neither source produced a folder, a fresh empty list is returned after the warning.
        if (providers.size() > 0) {
            return providers;
        } else {
            log.warn("{} installation detected, but no sync folder could be found. This usually means {} is not currently running. Or, it was uninstalled but not all app files where removed from disk.", boxAppType, boxAppType);
            return new ArrayList<>();
        }
    }

    /**
     * Stores the absolute path, so a relative path read from the text file resolves against the
     * process working directory.
     */
    private void addBoxAppLocationToProvidersIfDirectory(File maybeBoxFolder, List<CloudStorageProvider> providers, PersonalCloudStorageType type) {
        if (maybeBoxFolder.isDirectory()) {
            String path = maybeBoxFolder.getAbsolutePath();
            providers.add(new CloudStorageProvider(type, path));
            log.info("{} usage detected at location. {}", type, path);
        }
    }

    /**
     * Not synchronized, so replace it before any lookup runs.
     */
    public void setSqliteDbFileUtils(SqliteDbFileUtils sqliteDbFileUtils) {
        this.sqliteDbFileUtils = sqliteDbFileUtils;
    }

    public FileUtilityService getFileUtilityService() {
        return fileUtilityService;
    }

    public void setFileUtilityService(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
    }

}
