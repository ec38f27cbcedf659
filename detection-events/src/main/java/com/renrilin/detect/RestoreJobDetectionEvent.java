/*
 * Describes a restore job as a whole, adding a restore id to the common event fields and never
 * carrying files. The builder forces the RESTORE_JOB type and validates on build. newEvent goes
 * through the same builder, so a copy is held to the same rules. validateSubclass requires a
 * restore id and a null file list.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * An event describing a restore job as a whole. It carries no files.
 */
public class RestoreJobDetectionEvent extends DetectionEvent {

    /** Id of the restore */
    @Since(1.0) private final String restoreId;

    private RestoreJobDetectionEvent(Builder builder) {
        super(builder);
        this.restoreId = builder.restoreId;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        // populate keeps null as null but copies any list, so only newEvent(null) can build; any
        // list, even an empty one, fails with "files must be null".
        RestoreJobDetectionEvent.Builder builder = new RestoreJobDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.restoreId(this.getRestoreId());
        return builder.build();
    }

    public String getRestoreId() {
        return restoreId;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<RestoreJobDetectionEvent.Builder, RestoreJobDetectionEvent> {
        private String restoreId;

        public RestoreJobDetectionEvent.Builder restoreId(String restoreId) {
            this.restoreId = restoreId;
            return getThis();
        }

        @Override
        protected RestoreJobDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public RestoreJobDetectionEvent build() {
            // The event type is always forced, overwriting any type set earlier on the builder.
            eventType(DetectionEventType.RESTORE_JOB);
            // If addFile was ever called on this builder, files is non-null here and the validate
            // call below throws.
            RestoreJobDetectionEvent event = new RestoreJobDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.RESTORE_JOB);
        Preconditions.checkArgument(restoreId != null, "restoreId is null");
        // Like a device appearing, a restore job goes out without files.
        Preconditions.checkArgument(getFiles() == null, "files must be null");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds the restore id on top of the common hash as 31 * super hash + id hash, with 0 for a
        // null id.
        result = prime * result + ((restoreId == null) ? 0 : restoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals has already answered false for null and for a different class, so the
        // getClass call below cannot throw and the cast is valid.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RestoreJobDetectionEvent other = (RestoreJobDetectionEvent)obj;
        if (restoreId == null) {
            if (other.restoreId != null) {
                return false;
            }
        } else if (!restoreId.equals(other.restoreId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RestoreJobDetectionEvent [restoreId=" + restoreId + ", "
                + super.toString() + "]";
    }
}
