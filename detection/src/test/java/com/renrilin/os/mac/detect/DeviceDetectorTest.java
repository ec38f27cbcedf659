/*
 * Drives the macOS DeviceDetector by attaching, changing, ejecting and detaching disks through
 * DiskArbitrationLibrary.INSTANCE, and records each callback as a string in arrival order. A disk
 * counts as internal when its device path contains "internal". Only external, non-network disks
 * mounted under /Volumes/, apart from the GoogleDrive mount, are reported. Each test starts a
 * fresh detector, and teardown stops it and then detaches every disk the test attached, so no disk
 * carries over to the next test. Assertions follow each library call with no wait, so callbacks
 * are expected to have run by the time the call returns.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskRef;
import com.renrilin.os.mac.IMacDeviceDetectionUtility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.renrilin.jna.mac.DiskArbitrationLibrary.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the macOS device detector driven through the DiskArbitration stand-in. */
class DeviceDetectorTest {
    private static final DiskArbitrationLibrary DA = DiskArbitrationLibrary.INSTANCE;

    private final RecordingCallback callback = new RecordingCallback();
    /**
     * Every disk attached through attach is kept here for teardown.
     */
    private final List<DADiskRef> attached = new ArrayList<>();
    private DeviceDetector detector;

    @BeforeEach
    void startDetector() {
        detector = new DeviceDetector(new TestDetectionUtility());
        detector.subscribe(callback);
        detector.start();
    }

    @AfterEach
    void stopDetector() {
        detector.stop();
        // Disks a test already detached are detached again here, and the tests rely on that being
        // harmless.
        attached.forEach(DA::detachDisk);
    }

    @Test
    void externalDiskUnderVolumesIsReportedAndEjectAsksForRemoval() {
        // Attaching yields deviceAdded and then volumeAdded. The device name is the model,
        // "Stick".
        DADiskRef disk = attach("/dev/disk4", "/Volumes/USB STICK", false);

        assertEquals(List.of("deviceAdded Stick", "volumeAdded /Volumes/USB STICK"), callback.events);
        DetectionVolume volume = callback.volumes.get(0);
        assertEquals(BusType.USB, volume.getDevice().getBusType());
        // Capacity comes from the media size, the serial from the serial key ("/dev/disk4" gives
        // "SN-/dev/disk4"), and BusType.USB from the "usb" protocol.
        assertEquals(16_000_000_000L, volume.getDevice().getCapacity());
        assertEquals("SN-/dev/disk4", volume.getDevice().getSerialNumber());

        callback.events.clear();
        // The eject is not refused.
        assertTrue(DA.ejectDisk(disk));
        // The request takes the volume, so the unmount and disappearance report no second volume removal.
        assertEquals(List.of("volumeRemovalRequest /Volumes/USB STICK", "deviceRemoved Stick"), callback.events);
    }

    @Test
    void internalNetworkOtherMountsAndGoogleDriveAreIgnored() {
        // Each disk trips a different filter: internal device path, network volume, a mount
        // outside /Volumes/, and the GoogleDrive mount. Detaching them must stay silent as well.
        attach("/dev/internal1", "/Volumes/Macintosh HD", false);
        attach("/dev/disk5", "/Volumes/Share", true);
        attach("/dev/disk6", "/mnt/elsewhere", false);
        attach("/dev/disk7", "/Volumes/GoogleDrive/", false);
        attached.forEach(DA::detachDisk);

        assertEquals(List.of(), callback.events);
    }

    @Test
    void unmountKeepsDeviceAndDetachRemovesBoth() {
        DADiskRef disk = attach("/dev/disk8", "/Volumes/Backup", false);
        callback.events.clear();

        // A null volume path unmounts, which reports only volumeRemoved because the device stays.
        // Restoring the path reports volumeAdded with no new deviceAdded.
        DA.changeDisk(disk, volumePath(null));
        DA.changeDisk(disk, volumePath("/Volumes/Backup"));
        DA.detachDisk(disk);

        // On detach the device removal is reported before the removal of its volume.
        assertEquals(List.of("volumeRemoved /Volumes/Backup", "volumeAdded /Volumes/Backup",
                "deviceRemoved Stick", "volumeRemoved /Volumes/Backup"), callback.events);

        // After stop a new disk produces nothing. Teardown calls stop again, so a second stop must
        // be harmless.
        detector.stop();
        attach("/dev/disk9", "/Volumes/Late", false);
        assertEquals(4, callback.events.size(), "no events after stop");
    }

    /**
     * Every disk shares model, vendor, size and protocol, so event strings differ only by volume
     * path. Device path, serial and media path are all derived from devicePath.
     */
    private DADiskRef attach(String devicePath, String volumePath, boolean network) {
        Map<String, Object> description = new HashMap<>();
        description.put(kDADiskDescriptionDevicePathKey, devicePath);
        description.put(kDADiskDescriptionMediaPathKey, "IOService:" + devicePath);
        description.put(kDADiskDescriptionVolumePathKey, volumePath);
        description.put(kDADiskDescriptionVolumeNetworkKey, network);
        description.put(kDADiskDescriptionMediaSizeKey, 16_000_000_000L);
        description.put(kDADiskDescriptionDeviceModelKey, "Stick");
        description.put(kDADiskDescriptionDeviceVendorKey, "Acme");
        description.put(kDADiskDescriptionDeviceProtocolKey, "usb");
        description.put(kDADiskDescriptionDeviceSerialKey, "SN-" + devicePath);
        DADiskRef disk = DA.attachDisk(description);
        attached.add(disk);
        return disk;
    }

    /**
     * The change map holds only the volume path key, and a null value means unmount.
     */
    private static Map<String, Object> volumePath(String path) {
        Map<String, Object> change = new HashMap<>();
        change.put(kDADiskDescriptionVolumePathKey, path);
        return change;
    }

    /** Internal disks are those whose device path says so. */
    private static class TestDetectionUtility implements IMacDeviceDetectionUtility {
        @Override
        public boolean isDiskExternal(DADiskRef disk) {
            return !disk.getDevicePath().contains("internal");
        }
    }

    /**
     * Each callback appends one string made of the callback kind and the device name or volume
     * path. volumes also keeps each added DetectionVolume so its device fields can be checked.
     */
    private static class RecordingCallback implements IDeviceDetectedCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<DetectionVolume> volumes = new CopyOnWriteArrayList<>();

        @Override
        public void handleDeviceAdded(DetectionDevice device) {
            events.add("deviceAdded " + device.getDeviceName());
        }

        @Override
        public void handleDeviceRemoved(DetectionDevice device) {
            events.add("deviceRemoved " + device.getDeviceName());
        }

        @Override
        public void handleVolumeAdded(DetectionVolume volume) {
            volumes.add(volume);
            events.add("volumeAdded " + volume.getVolumePath());
        }

        @Override
        public void handleVolumeRemoved(DetectionVolume volume) {
            events.add("volumeRemoved " + volume.getVolumePath());
        }

        @Override
        public void handleVolumeRemovalRequest(DetectionVolume volume) {
            events.add("volumeRemovalRequest " + volume.getVolumePath());
        }
    }
}
