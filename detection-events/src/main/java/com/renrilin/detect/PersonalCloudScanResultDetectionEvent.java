/*
 * Describes a scanned personal cloud storage folder and, optionally, the files found in it, adding
 * a CloudStorageProvider to the common event fields. The builder forces the
 * PERSONAL_CLOUD_SCAN_RESULT type and validates on build. newEvent goes through the same builder
 * to make a copy with another file list, so the copy must pass the same checks. validateSubclass
 * requires a provider that passes its own validate and allows either no file list or a non-empty
 * list of SCAN files.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * The result of scanning a personal cloud storage folder: the files found in it.
 */
public class PersonalCloudScanResultDetectionEvent extends DetectionEvent {

    /** Details describing the cloud provider */
    @Since(1.0) private final CloudStorageProvider cloudStorageProvider;

    private PersonalCloudScanResultDetectionEvent(Builder builder) {
        super(builder);
        this.cloudStorageProvider = builder.storageProvider;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        // populate fills in the common fields and a copy of filesParam, then the same provider
        // object is set and build validates the result; passing an empty list throws
        // IllegalArgumentException.
        PersonalCloudScanResultDetectionEvent.Builder builder = new PersonalCloudScanResultDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.storageProvider(this.getCloudStorageProvider());
        return builder.build();
    }

    public CloudStorageProvider getCloudStorageProvider() {
        return this.cloudStorageProvider;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<PersonalCloudScanResultDetectionEvent.Builder, PersonalCloudScanResultDetectionEvent> {
        /**
         * The constructor copies this into the cloudStorageProvider field, so the setter and the
         * field have different names.
         */
        private CloudStorageProvider storageProvider;

        public PersonalCloudScanResultDetectionEvent.Builder storageProvider(
                CloudStorageProvider storageProvider) {
            this.storageProvider = storageProvider;
            return getThis();
        }

        @Override
        protected PersonalCloudScanResultDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public PersonalCloudScanResultDetectionEvent build() {
            // The event type is always forced, overwriting any type set earlier on the builder.
            eventType(DetectionEventType.PERSONAL_CLOUD_SCAN_RESULT);
            PersonalCloudScanResultDetectionEvent event = new PersonalCloudScanResultDetectionEvent(
                    this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.PERSONAL_CLOUD_SCAN_RESULT);
        Preconditions.checkArgument(cloudStorageProvider != null,
                "cloudStorageProvider is null");
        // Runs the provider's own checks; anything it throws ends validation of the event.
        cloudStorageProvider.validate();
        // A null files list is allowed; a present list must be non-empty and hold only scans.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                // A null entry fails with NullPointerException when its type is read; a file whose
                // type is not SCAN throws IllegalArgumentException.
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.SCAN);
                file.validate();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines as 31 * super hash + provider hash, using 0 for a null provider, so equal
        // events hash alike.
        result = prime
                * result
                + ((cloudStorageProvider == null) ? 0 : cloudStorageProvider
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals already rejected null and a different class, so the getClass call below
        // cannot throw and the cast cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PersonalCloudScanResultDetectionEvent other = (PersonalCloudScanResultDetectionEvent)obj;
        if (cloudStorageProvider == null) {
            if (other.cloudStorageProvider != null) {
                return false;
            }
        } else if (!cloudStorageProvider.equals(other.cloudStorageProvider)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PersonalCloudScanResultDetectionEvent [cloudStorageProvider="
                + cloudStorageProvider + ", " + super.toString() + "]";
    }
}
