/*
 * Pairs a volume path with the device that holds it. The path is normalized by dropping one
 * trailing separator. Construction is refused for a null path, a null device, or a device that
 * fails its own validation, and equality and hashing use both fields.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class DetectionVolume {
    @Since(1.0) private final String volumePath;
    @Since(1.0) private final DetectionDevice device;

    public DetectionVolume(String volumePath, DetectionDevice device) {
        this.volumePath = chompTrailingSlash(volumePath);
        this.device = device;
        // Runs after both fields are set, so a bad argument throws IllegalArgumentException and no
        // instance is returned; equals and hashCode depend on both fields being non-null.
        validate();
    }

    public static String chompTrailingSlash(String volumePath) {

        if (volumePath == null) {
            return null;
        }
        // A path with no parent, such as the root "/", is returned as given so it stays a usable
        // path. With "/" as separator, "/Volumes/USB/" has parent "/Volumes" and becomes
        // "/Volumes/USB".
        if (new File(volumePath).getParent() == null) {
            // then this is the volume root, and we don't want to chomp it
            return volumePath;
        }
        return StringUtils.chomp(volumePath, File.separator);
    }

    private void validate() throws IllegalArgumentException {
        Preconditions.checkArgument(volumePath != null, "volumePath is null");
        Preconditions.checkArgument(device != null, "device is null");

        device.validate();
    }

    public String getVolumePath() {
        return volumePath;
    }

    public DetectionDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DetectionVolume that = (DetectionVolume)o;

        if (!volumePath.equals(that.volumePath))
            return false;
        return device.equals(that.device);

    }

    @Override
    public int hashCode() {
        int result = volumePath.hashCode();
        result = 31 * result + device.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DetectionVolume [volumePath=" + volumePath + ", device=" + device + "]";
    }
}
