/*
 * Tracks known volumes by path and finds which device holds a given file path. A reverse-ordered
 * path set and two maps, path to device and path to volume, share the same keys; every method is
 * synchronized so the three change together. Because a path sorts below any longer path that
 * starts with it, reverse order meets "/mnt/a/b" before "/mnt/a", so a lookup picks the deepest
 * matching volume.
 */
package com.renrilin.detect;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.TreeSet;

public class DetectionDeviceVolumeMap {
    
    private final TreeSet<String> sortedVolumePaths = new TreeSet<String>(Collections.reverseOrder());
    private final HashMap<String, DetectionDevice> volumePathToDetectionDeviceMap = new HashMap<String, DetectionDevice>();
    private final HashMap<String, DetectionVolume> volumePathToDetectionVolumeMap = new HashMap<String, DetectionVolume>();

    
    /**
     * A duplicate path returns false and keeps the first volume's mappings, even if the new object
     * differs.
     */
    public synchronized boolean addVolume(DetectionVolume volume) {
        Objects.requireNonNull(volume);
        String volumePath = volume.getVolumePath();
        
        // stop processing if we already have the volume.
        if (!this.sortedVolumePaths.add(volumePath)) {
            return false;
        }
        
        this.volumePathToDetectionDeviceMap.put(volumePath, volume.getDevice());
        this.volumePathToDetectionVolumeMap.put(volumePath, volume);
        return true;
    }
    
    /**
     * Removes by path, so it drops whatever volume is stored at that path; an unknown path changes
     * nothing.
     */
    public synchronized void removeVolume(DetectionVolume volume) {
        Objects.requireNonNull(volume);
        String volumePath = volume.getVolumePath();
        this.sortedVolumePaths.remove(volumePath);
        this.volumePathToDetectionDeviceMap.remove(volumePath);
        this.volumePathToDetectionVolumeMap.remove(volumePath);
    }
    
    public synchronized void removeAllVolumes() {
        // The values are copied first because removeVolume changes the map being read; iterating
        // the map directly would throw ConcurrentModificationException.
        HashSet<DetectionVolume> volumes = new HashSet<>(this.volumePathToDetectionVolumeMap.values());
        for (DetectionVolume detectionVolume : volumes) {
            removeVolume(detectionVolume);
        }
    }
    
    /**
     * Returns a copy, so changing it does not affect this map.
     */
    public synchronized HashSet<DetectionVolume> getAllVolumes() {
        return new HashSet<DetectionVolume>(this.volumePathToDetectionVolumeMap.values());
    }
    
    /**
     * Example: with volumes "/mnt" and "/mnt/usb", "/mnt/usb/x" is checked against "/mnt/usb"
     * first and gets its device, while "/mnt/usbx" matches only "/mnt".
     */
    public synchronized DetectionDevice getContainingDevice(String filePath) {
        DetectionDevice device = null;
        for (String volumePath : sortedVolumePaths) {
            // Matches at a separator boundary only; the result is null when no volume matches.
            if (filePath.equals(volumePath) || filePath.startsWith(
                    volumePath.endsWith(File.separator) ? volumePath : volumePath + File.separator)) {
                device = this.volumePathToDetectionDeviceMap.get(volumePath);
                break;
            }
        }
        return device;
    }
}
