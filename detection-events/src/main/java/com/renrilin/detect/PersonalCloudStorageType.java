/*
 * Personal cloud storage products, each carrying a product name that is also its Gson serialized
 * name. So ONEDRIVE is written to and read from JSON as "OneDrive", and productName returns the
 * same text. Cloud detection events compare this name with threshold source names.
 */
package com.renrilin.detect;

import com.google.gson.annotations.SerializedName;

public enum PersonalCloudStorageType {
    @SerializedName(Constants.DROPBOX) DROPBOX(Constants.DROPBOX),
    @SerializedName(Constants.BOX) BOX(Constants.BOX),
    @SerializedName(Constants.BOX_DRIVE) BOX_DRIVE(Constants.BOX_DRIVE), @SerializedName(Constants.GOOGLE_BACKUP_AND_SYNC) GOOGLE_BACKUP_AND_SYNC(
            Constants.GOOGLE_BACKUP_AND_SYNC), @SerializedName(Constants.GOOGLE_DRIVE) GOOGLE_DRIVE(
            Constants.GOOGLE_DRIVE), @SerializedName(Constants.GOOGLE_FILE_STREAM) GOOGLE_FILE_STREAM(
            Constants.GOOGLE_FILE_STREAM), @SerializedName(Constants.ICLOUD) ICLOUD(
            Constants.ICLOUD), @SerializedName(Constants.ONEDRIVE) ONEDRIVE(
            Constants.ONEDRIVE);

    private final String productName;

    PersonalCloudStorageType(String productName) {
        this.productName = productName;
    }

    public String productName() {
        return productName;
    }

    /**
     * Holds the names as compile-time constants, which the SerializedName annotation requires, and
     * lets each constant use one literal for both its annotation and its constructor argument.
     */
    private static class Constants {
        private static final String DROPBOX = "Dropbox";
        private static final String BOX = "Box";
        private static final String BOX_DRIVE = "BoxDrive";
        private static final String GOOGLE_DRIVE = "GoogleDrive";
        private static final String GOOGLE_BACKUP_AND_SYNC = "GoogleBackupAndSync";
        private static final String GOOGLE_FILE_STREAM = "GoogleFileStream";
        private static final String ICLOUD = "iCloud";
        private static final String ONEDRIVE = "OneDrive";
    }
}
