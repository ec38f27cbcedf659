/*
 * Describes files restored by one restore, adding a restore id to the common event fields. The
 * builder forces the RESTORE_FILE type and validates on build. newEvent copies the event with
 * another file list through the same builder, so the copy is validated again. validateSubclass
 * requires a restore id and allows either no file list or a non-empty list of RESTORE files.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * An event describing files restored by one restore.
 */
public class RestoreFileDetectionEvent extends DetectionEvent {

    /** Id of the restore the files belong to */
    @Since(1.0) private final String restoreId;

    private RestoreFileDetectionEvent(Builder builder) {
        super(builder);
        this.restoreId = builder.restoreId;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        // The copy keeps the common fields through populate and the same restore id, and build
        // validates it; an empty filesParam makes it throw IllegalArgumentException.
        RestoreFileDetectionEvent.Builder builder = new RestoreFileDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.restoreId(this.getRestoreId());
        return builder.build();
    }

    public String getRestoreId() {
        return restoreId;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<RestoreFileDetectionEvent.Builder, RestoreFileDetectionEvent> {
        private String restoreId;

        public RestoreFileDetectionEvent.Builder restoreId(String restoreId) {
            this.restoreId = restoreId;
            return getThis();
        }

        @Override
        protected RestoreFileDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public RestoreFileDetectionEvent build() {
            // The event type is always forced, overwriting any type set earlier on the builder.
            eventType(DetectionEventType.RESTORE_FILE);
            RestoreFileDetectionEvent event = new RestoreFileDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.RESTORE_FILE);
        // Only null is rejected; any non-null id passes whatever its content.
        Preconditions.checkArgument(restoreId != null, "restoreId is null");
        // A null files list is allowed; a present list must be non-empty and hold only restores.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                // A scan or rule-match file in a restore event throws IllegalArgumentException; a
                // null entry throws NullPointerException when its type is read.
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.RESTORE);
                file.validate();
            }
        }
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
        // super.equals returns false for null and for another class first, so obj.getClass() below
        // is safe to call and the cast holds.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RestoreFileDetectionEvent other = (RestoreFileDetectionEvent)obj;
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
        return "RestoreFileDetectionEvent [restoreId=" + restoreId + ", "
                + super.toString() + "]";
    }
}
