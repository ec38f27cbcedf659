/*
 * Forms the common part of every detection event: the shared fields, their validation and the
 * builder each event type extends. A concrete builder sets fields through the self-typed Builder.
 * Its build then makes the event, whose constructor stamps the version, and calls validate, which
 * checks the common required fields before handing over to validateSubclass. newEvent copies an
 * event with a different file list; subclasses implement it by calling populate on a fresh
 * builder, adding their own field and building again, so each copy is validated like a new event.
 * Subclasses extend equals, hashCode and toString with their own field.
 */
package com.renrilin.detect;

import com.renrilin.security.ActivityProfileThresholdSource;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Base of every detection event. Gson reads and writes these fields; the JSON key of the file
 * list is "files".
 */
public abstract class DetectionEvent {

    @Since(1.0) private final double version;
    @Since(1.0) private final DetectionEventType eventType;
    /** Milliseconds since the epoch. */
    @Since(1.0) private final Long timestamp;
    @Since(1.0) private final Long deviceGuid;
    @Since(1.0) private final String userUid;
    @Since(1.0) private final String address;
    @Since(1.0) private final String remoteAddress;
    /** Null until a file is added. */
    @Since(1.0) private final List<DetectionFile> files;

    /**
     * Takes the builder's file list itself, not a copy, so the event and the builder share one
     * list.
     */
    protected DetectionEvent(Builder<?, ?> builder) {
        // New events are always written at the newest version.
        this.version = DetectionEventVersions.V_1_2;
        this.eventType = builder.eventType;
        this.timestamp = builder.timestamp;
        this.deviceGuid = builder.deviceGuid;
        this.userUid = builder.userUid;
        this.address = builder.address;
        this.remoteAddress = builder.remoteAddress;
        this.files = builder.files;
    }

    /**
     * Returns a copy of this event (same common and subclass fields) carrying the given files.
     */
    public abstract DetectionEvent newEvent(List<DetectionFile> files);

    /** Copies the common fields of this event onto the builder and sets the files. */
    protected void populate(Builder<?, ?> builder, List<DetectionFile> filesParam) {
        builder.eventType = this.eventType;
        builder.timestamp = this.timestamp;
        builder.deviceGuid = this.deviceGuid;
        builder.userUid = this.userUid;
        builder.address = this.address;
        builder.remoteAddress = this.remoteAddress;
        // Copies the given list so later changes to the caller's list leave the new event alone;
        // null stays null, and an empty list becomes an empty copy, which every subclass shown
        // rejects at build.
        builder.files = filesParam == null ? null : new ArrayList<>(filesParam);
    }

    /**
     * @throws IllegalArgumentException
     *         when a required field is missing or the subclass rejects the event.
     */
    public void validate() throws IllegalArgumentException {
        // Checks run in this order and the first failure throws, so an event missing both
        // timestamp and userUid reports only the timestamp; address and remoteAddress may be null.
        Preconditions.checkArgument(eventType != null, "eventType is null");
        Preconditions.checkArgument(timestamp != null, "timestamp is null");
        Preconditions.checkArgument(deviceGuid != null, "deviceGuid is null");
        Preconditions.checkArgument(userUid != null, "userUid is null");
        // Runs only after the common fields pass, so a subclass check can rely on them being set.
        validateSubclass();
    }

    protected abstract void validateSubclass();

    /** Only event types that appear in security profile reports override this. */
    @Transient
    public boolean matchesAny(Collection<ActivityProfileThresholdSource> sources) {
        return false;
    }

    public double getVersion() {
        return version;
    }

    public DetectionEventType getEventType() {
        return eventType;
    }

    /**
     * Unboxes the Long, relying on validate having rejected a null timestamp; getDeviceGuid relies
     * on the same check.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getDeviceGuid() {
        return deviceGuid;
    }

    public String getUserUid() {
        return userUid;
    }

    public String getAddress() {
        return address;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public List<DetectionFile> getFiles() {
        return files;
    }

    /**
     * A null list counts as zero files.
     */
    public int getNumFiles() {
        return files == null ? 0 : files.size();
    }

    /** The first file, or null when there is none. */
    public DetectionFile getFile() {
        return files == null || files.isEmpty() ? null : files.get(0);
    }

    /**
     * B is the concrete builder type, so the setters here return the subclass builder and a chain
     * can go on to its own setters, as in userUid(...).restoreId(...) on a restore builder.
     */
    public abstract static class Builder<B extends Builder<B, E>, E extends DetectionEvent> {
        private DetectionEventType eventType;
        /**
         * Boxed so that a field never set stays null, which validate can tell apart from zero.
         */
        private Long timestamp;
        private Long deviceGuid;
        private String userUid;
        private String address;
        private String remoteAddress;
        private List<DetectionFile> files;

        public B eventType(DetectionEventType eventType) {
            this.eventType = eventType;
            return getThis();
        }

        public B timestamp(long timestamp) {
            this.timestamp = timestamp;
            return getThis();
        }

        public B deviceGuid(long deviceGuid) {
            this.deviceGuid = deviceGuid;
            return getThis();
        }

        public B userUid(String userUid) {
            this.userUid = userUid;
            return getThis();
        }

        public B address(String address) {
            this.address = address;
            return getThis();
        }

        public B remoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress;
            return getThis();
        }

        /**
         * Creates the list on the first file, so a builder that never gets a file leaves files
         * null; a null file is added as is.
         */
        public B addFile(DetectionFile file) {
            if (files == null) {
                files = new ArrayList<>();
            }
            files.add(file);
            return getThis();
        }

        /**
         * Each concrete builder returns this, which gives the setters above their subclass return
         * type.
         */
        protected abstract B getThis();

        public abstract E build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the version by its bit pattern, matching equals, which also compares bit
        // patterns.
        long versionBits = Double.doubleToLongBits(version);
        result = prime * result + (int)(versionBits ^ (versionBits >>> 32));
        result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime * result + ((deviceGuid == null) ? 0 : deviceGuid.hashCode());
        result = prime * result + ((userUid == null) ? 0 : userUid.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
        result = prime * result + ((files == null) ? 0 : files.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison keeps events of different types unequal even when every common
        // field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DetectionEvent other = (DetectionEvent)obj;
        return Double.doubleToLongBits(version) == Double.doubleToLongBits(other.version)
                && eventType == other.eventType
                && Objects.equals(timestamp, other.timestamp)
                && Objects.equals(deviceGuid, other.deviceGuid)
                && Objects.equals(userUid, other.userUid)
                && Objects.equals(address, other.address)
                && Objects.equals(remoteAddress, other.remoteAddress)
                && Objects.equals(files, other.files);
    }

    @Override
    public String toString() {
        return "DetectionEvent [version=" + version + ", eventType=" + eventType
                + ", timestamp=" + timestamp + ", deviceGuid=" + deviceGuid
                + ", userUid=" + userUid + ", address=" + address
                + ", remoteAddress=" + remoteAddress + ", files=" + files + "]";
    }
}
