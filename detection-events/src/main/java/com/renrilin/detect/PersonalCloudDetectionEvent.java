/*
 * A detection event for file activity inside a personal cloud storage provider, built only through
 * its Builder. build forces the event type to PERSONAL_CLOUD_FILE_ACTIVITY before constructing and
 * validating. The subclass check requires a valid provider and, if files are present, a non-empty
 * list of create, delete or modify files. newEvent copies the event onto a new file list, and
 * matchesAny matches threshold sources by the provider's product name.
 */
package com.renrilin.detect;

import com.renrilin.security.ActivityProfileThresholdSource;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.beans.Transient;
import java.util.Collection;
import java.util.List;

/**
 * An event describing file activity in a personal cloud storage provider.
 */
public class PersonalCloudDetectionEvent extends DetectionEvent {

    /** Details describing the cloud provider */
    @Since(1.0) private final CloudStorageProvider cloudStorageProvider;

    private PersonalCloudDetectionEvent(Builder builder) {
        super(builder);
        this.cloudStorageProvider = builder.storageProvider;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        PersonalCloudDetectionEvent.Builder builder = new PersonalCloudDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.storageProvider(this.getCloudStorageProvider());
        return builder.build();
    }

    public CloudStorageProvider getCloudStorageProvider() {
        return this.cloudStorageProvider;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<PersonalCloudDetectionEvent.Builder, PersonalCloudDetectionEvent> {
        private CloudStorageProvider storageProvider;

        public PersonalCloudDetectionEvent.Builder storageProvider(
                CloudStorageProvider storageProvider) {
            this.storageProvider = storageProvider;
            return this;
        }

        @Override
        protected PersonalCloudDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public PersonalCloudDetectionEvent build() {
            // The type is set here unconditionally, so any type a caller gave the builder is
            // replaced and the first check in validateSubclass holds for every built event.
            eventType(DetectionEventType.PERSONAL_CLOUD_FILE_ACTIVITY);
            PersonalCloudDetectionEvent event = new PersonalCloudDetectionEvent(
                    this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.PERSONAL_CLOUD_FILE_ACTIVITY);
        Preconditions.checkArgument(cloudStorageProvider != null,
                "cloudStorageProvider is null");
        cloudStorageProvider.validate();
        // A null file list is allowed but an empty one is not, and each file must be CREATE,
        // DELETE or MODIFY, so a DOWNLOAD file fails.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                Preconditions.checkArgument(FileEventType.ALL_FILE_ACTIVITY
                        .contains(file.getFileEventType()));
                file.validate();
            }
        }
    }

    @Override
    @Transient
    public boolean matchesAny(Collection<ActivityProfileThresholdSource> sources) {
        // Source names are compared by exact, case-sensitive equality with the product name: a
        // source named "Dropbox" matches a DROPBOX provider, "dropbox" does not, and an empty
        // collection yields false.
        PersonalCloudStorageType storageType = getCloudStorageProvider().getProductType();
        boolean matchesAny = false;

        for (ActivityProfileThresholdSource source : sources) {
            if (source.sourceName().equals(storageType.productName())) {
                matchesAny = true;
                break;
            }
        }
        return matchesAny;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the base hash with the provider's, using 0 when null, matching the fields
        // equals compares.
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
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PersonalCloudDetectionEvent other = (PersonalCloudDetectionEvent)obj;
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
        return "PersonalCloudDetectionEvent [cloudStorageProvider="
                + cloudStorageProvider + ", " + super.toString() + "]";
    }
}
