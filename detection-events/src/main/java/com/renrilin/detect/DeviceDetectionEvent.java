/*
 * A detection event tied to one device, built only through its Builder, which constructs the event
 * and then validates it. The device-specific check accepts appeared and disappeared events only
 * with no files. It accepts device file activity with either no files or a non-empty list of
 * create, delete or modify files. newEvent copies an event onto a new file list, and matchesAny
 * selects device events for removable-media thresholds.
 */
package com.renrilin.detect;

import com.renrilin.security.ActivityProfileThresholdSource;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.beans.Transient;
import java.util.Collection;
import java.util.List;

public class DeviceDetectionEvent extends DetectionEvent {
    /** Details describing the device */
    @Since(1.0) private final DetectionDevice detectionDevice;

    private DeviceDetectionEvent(Builder builder) {
        super(builder);
        this.detectionDevice = builder.detectionDevice;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        DeviceDetectionEvent.Builder builder = new DeviceDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.detectionDevice(this.getDevice());
        return builder.build();
    }

    public DetectionDevice getDevice() {
        return detectionDevice;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<DeviceDetectionEvent.Builder, DeviceDetectionEvent> {
        private DetectionDevice detectionDevice;

        public DeviceDetectionEvent.Builder detectionDevice(
                DetectionDevice detectionDevice) {
            this.detectionDevice = detectionDevice;
            return getThis();
        }

        @Override
        protected DeviceDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public DeviceDetectionEvent build() {
            // Validation runs before the event is handed out, so a failed check throws instead of
            // returning an invalid event.
            DeviceDetectionEvent event = new DeviceDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(detectionDevice != null,
                "detectionDevice is null");
        detectionDevice.validate();

        DetectionEventType eventType = getEventType();

        // Files are checked per event type: for DEVICE_FILE_ACTIVITY, a list holding one file of
        // type OPEN fails because OPEN is not in ALL_FILE_ACTIVITY, while a null list passes.
        switch (eventType) {
            case DEVICE_APPEARED :
            case DEVICE_DISAPPEARED :
                // Appearance and disappearance events describe the device alone and must carry no
                // file list.
                Preconditions.checkArgument(getFiles() == null);
                break;
            case DEVICE_FILE_ACTIVITY :
                if (getFiles() != null) {
                    Preconditions.checkArgument(getNumFiles() > 0,
                            "files is empty");
                    for (DetectionFile file : getFiles()) {
                        Preconditions.checkArgument(FileEventType.ALL_FILE_ACTIVITY
                                .contains(file.getFileEventType()));
                        file.validate();
                    }
                }
                break;
            default :
                // Any other type, such as PERSONAL_CLOUD_FILE_ACTIVITY, is rejected for a device
                // event.
                throw new IllegalArgumentException(String.format(
                        "Event type is invalid: (%s)", eventType.toString()));
        }
    }

    @Override
    @Transient
    public boolean matchesAny(Collection<ActivityProfileThresholdSource> sources) {
        // Only the source set matters, not the device: any collection containing REMOVABLE_MEDIA
        // matches.
        return sources.contains(ActivityProfileThresholdSource.REMOVABLE_MEDIA);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Extends the base hash with the device, using 0 for null, so it agrees with the fields
        // equals compares.
        result = prime * result
                + ((detectionDevice == null) ? 0 : detectionDevice.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Base fields must match first, then the runtime class, then the device.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceDetectionEvent other = (DeviceDetectionEvent)obj;
        if (detectionDevice == null) {
            if (other.detectionDevice != null) {
                return false;
            }
        } else if (!detectionDevice.equals(other.detectionDevice)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DeviceDetectionEvent [detectionDevice=" + detectionDevice
                + ", " + super.toString() + "]";
    }
}
