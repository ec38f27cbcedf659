/*
 * Describes a scanned device and, optionally, the scan results found on it, adding a
 * DetectionDevice to the common event fields. The builder forces the DEVICE_SCAN_RESULT type and
 * validates on build. newEvent reuses that path to copy the event with another file list, so each
 * copy is checked again. validateSubclass requires a valid device and allows either no file list
 * or a non-empty list of SCAN files.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * The result of scanning a whole device: the files found on it.
 */
public class DeviceScanResultDetectionEvent extends DetectionEvent {

    /** Details describing the device */
    @Since(1.0) private final DetectionDevice detectionDevice;

    private DeviceScanResultDetectionEvent(Builder builder) {
        super(builder);
        this.detectionDevice = builder.detectionDevice;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        // A fresh builder gets the common fields from populate, then the same device, then runs
        // the full build and validation; an empty filesParam therefore throws
        // IllegalArgumentException.
        DeviceScanResultDetectionEvent.Builder builder = new DeviceScanResultDetectionEvent.Builder();
        super.populate(builder, filesParam);
        builder.detectionDevice(this.getDevice());
        return builder.build();
    }

    public DetectionDevice getDevice() {
        return detectionDevice;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<DeviceScanResultDetectionEvent.Builder, DeviceScanResultDetectionEvent> {
        private DetectionDevice detectionDevice;

        public DeviceScanResultDetectionEvent.Builder detectionDevice(
                DetectionDevice detectionDevice) {
            this.detectionDevice = detectionDevice;
            return getThis();
        }

        @Override
        protected DeviceScanResultDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public DeviceScanResultDetectionEvent build() {
            // The event type is always forced, overwriting any type set earlier on the builder.
            eventType(DetectionEventType.DEVICE_SCAN_RESULT);
            DeviceScanResultDetectionEvent event = new DeviceScanResultDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.DEVICE_SCAN_RESULT);
        Preconditions.checkArgument(detectionDevice != null,
                "detectionDevice is null");
        // Applies the device's own rules, so a null bus type or a negative capacity makes the
        // whole event invalid.
        detectionDevice.validate();
        // A null files list is allowed; a present list must be non-empty and hold only scans.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                // A null entry in the list fails here with NullPointerException rather than
                // IllegalArgumentException; a file of any other type, such as RESTORE, is
                // rejected.
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.SCAN);
                file.validate();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the device hash into the common hash as 31 * super hash + device hash, with 0 for
        // a null device.
        result = prime * result
                + ((detectionDevice == null) ? 0 : detectionDevice.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals has already returned false for null and for a different class, so
        // obj.getClass() below cannot throw and the cast is valid.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceScanResultDetectionEvent other = (DeviceScanResultDetectionEvent)obj;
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
        return "DeviceScanResultDetectionEvent [detectionDevice=" + detectionDevice
                + ", " + super.toString() + "]";
    }
}
