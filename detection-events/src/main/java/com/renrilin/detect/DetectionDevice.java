/*
 * Holds a device description as an immutable value made through the nested Builder. The Builder
 * gathers the five fields, and its build passes them to the private constructor and then runs
 * validate, so a built device has a non-null bus type and a capacity of zero or more. equals and
 * hashCode cover the same five fields, so two devices built from the same values are equal and
 * hash alike. The @Since(1.0) marks let Gson leave the fields out when Gson is set to a version
 * below 1.0.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.Objects;

/**
 * A removable device as reported by a device detector. Equal devices have equal values.
 */
public class DetectionDevice {
    @Since(1.0) private final BusType busType;
    @Since(1.0) private final String serialNumber;
    @Since(1.0) private final long capacity;
    @Since(1.0) private final String deviceName;
    @Since(1.0) private final String vendorName;

    private DetectionDevice(Builder builder) {
        this.busType = builder.busType;
        this.serialNumber = builder.serialNumber;
        this.capacity = builder.capacity;
        this.deviceName = builder.deviceName;
        this.vendorName = builder.vendorName;
    }

    /**
     * Rejects a null bus type or a negative capacity with IllegalArgumentException; serial number,
     * device name and vendor name may each be null.
     */
    public void validate() throws IllegalArgumentException {
        Preconditions.checkArgument(busType != null, "busType is null");
        Preconditions.checkArgument(capacity >= 0, "capacity is less than zero: " + capacity);
    }

    public BusType getBusType() {
        return busType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getCapacity() {
        return capacity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public static class Builder {
        private BusType busType;
        private String serialNumber;
        /**
         * Stays 0 when capacity is never set, and 0 passes validate.
         */
        private long capacity;
        private String deviceName;
        private String vendorName;

        public Builder busType(BusType busType) {
            this.busType = busType;
            return this;
        }

        public Builder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder capacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder vendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        /** @throws IllegalArgumentException when validate() rejects the values. */
        public DetectionDevice build() {
            // Each call makes a new device from the builder's current values, so one builder can
            // build several devices.
            DetectionDevice device = new DetectionDevice(this);
            device.validate();
            return device;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((busType == null) ? 0 : busType.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        // Folds the long into an int by XOR of its high and low halves; for capacity 4294967301
        // (2^32 + 5) the halves are 1 and 5, giving 5 ^ 1 = 4.
        result = prime * result + (int)(capacity ^ (capacity >>> 32));
        result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
        result = prime * result + ((vendorName == null) ? 0 : vendorName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means a device is never equal to an instance of a subclass,
        // which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DetectionDevice other = (DetectionDevice)obj;
        return busType == other.busType
                && capacity == other.capacity
                && Objects.equals(serialNumber, other.serialNumber)
                && Objects.equals(deviceName, other.deviceName)
                && Objects.equals(vendorName, other.vendorName);
    }

    @Override
    public String toString() {
        return "DetectionDevice [busType=" + busType + ", serialNumber=" + serialNumber
                + ", capacity=" + capacity + ", deviceName=" + deviceName
                + ", vendorName=" + vendorName + "]";
    }
}
