/*
 * Declares getters that each return CloudStorageProvider values for one kind of storage location,
 * plus a platform-specific group; one returns a Set, the others Lists.
 */
package com.renrilin.detect;

import java.util.List;
import java.util.Set;

public interface ICloudStorageLocationProvider {
    List<CloudStorageProvider> getGoogleBackupAndSyncLocations();
    List<CloudStorageProvider> getGoogleFileStreamLocations();
    List<CloudStorageProvider> getDropBoxLocations();
    Set<CloudStorageProvider> getBoxSyncLocations();
    List<CloudStorageProvider> getBoxDriveLocations();
    List<CloudStorageProvider> getOneDriveLocations();
    List<CloudStorageProvider> getICloudLocations();
    List<CloudStorageProvider> getPlatformSpecificLocations();
}
