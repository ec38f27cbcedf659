/*
 * Bridges macOS Disk Arbitration events to subscribed listeners and keeps maps of the devices and
 * volumes it has reported. start creates a session, registers callbacks for disks appearing,
 * disappearing and changing description, plus mount and unmount approval, then schedules the
 * session on a dispatch queue where those callbacks run; stop unregisters them and releases the
 * session. Appeared or changed disks pass through addVolumeAndDeviceIfCriteriaIsMet, which records
 * the device and volume and notifies listeners. A disappearance, a disk that no longer meets the
 * criteria, or an unmount request removes entries and notifies listeners. Package-private
 * accessors read and write the same maps.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.detect.IDeviceDetector;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.CoreFoundationLibrary.CFStringRef;
import com.renrilin.jna.mac.DiskArbitrationLibrary;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskAppearedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskDescriptionChangedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskDisappearedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskMountApprovalCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskRef;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskUnmountApprovalCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADissenterRef;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.IMacDeviceDetectionUtility;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.renrilin.jna.mac.DiskArbitrationLibrary.INSTANCE;
import static com.renrilin.jna.mac.DiskArbitrationLibrary.queue;

/**
 * Listens to disk events and translates the events into {@link DetectionDevice} and {@link DetectionVolume} objects.
 * Forwards these volume and device events to the configured listeners.
 */
public class DeviceDetector implements IDeviceDetector {
    private static final Logger log = LoggerFactory.getLogger(DeviceDetector.class);

    /**
     * Decides whether a disk counts as external, which is the first of the watch criteria.
     */
    private final IMacDeviceDetectionUtility detectionUtility;
    /**
     * Copy-on-write, so subscribe and unsubscribe are safe while callbacks are delivered on the
     * dispatch queue; duplicates are allowed and each receives every event.
     */
    private List<IDeviceDetectedCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Null means no live session: start checks it to avoid registering twice, and stop resets it
     * in its finally block.
     */
    private DiskArbitrationLibrary.DASessionRef sessionRef;

    /**
     * The callback objects are held in fields so stop can pass the same instances to the
     * unregister calls, and so the JNA callbacks stay strongly referenced while native code may
     * still call them.
     */
    private DiskArbitrationLibrary.DADiskAppearedCallback diskAppearedCallback;
    private DiskArbitrationLibrary.DADiskDescriptionChangedCallback diskDescriptionChangedCallback;
    private DiskArbitrationLibrary.DADiskDisappearedCallback diskDisappearedCallback;
    private DiskArbitrationLibrary.DADiskMountApprovalCallback diskMountApprovalCallback;
    private DiskArbitrationLibrary.DADiskUnmountApprovalCallback diskUnmountApprovalCallback;

    /**
     * deviceMap is keyed by DADiskRef.getDevicePath and volumeMap by getMediaPath. They suppress
     * duplicate events: adding a key that is already present is skipped or replaced, and removing
     * a key that is absent sends nothing.
     */
    private final Map<String, DetectionDevice> deviceMap;
    private final Map<String, DetectionVolume> volumeMap;

    public DeviceDetector(IMacDeviceDetectionUtility detectionUtility) {
        this.detectionUtility = Objects.requireNonNull(detectionUtility);
        deviceMap = new HashMap<>();
        volumeMap = new HashMap<>();
    }

    @Override
    public void start() {
        // Does nothing while a session exists. Calling start after stop builds a new session and
        // new callback objects.
        if (sessionRef == null) {
            startWatchers();
        }
    }

    @Override
    public void stop() {
        // Any exception during teardown is only logged as a warning, and finally still clears
        // sessionRef so a later start begins fresh. deviceMap and volumeMap are left as they are.
        try {
            if (sessionRef != null && sessionRef.getPointer() != null) {
                DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskAppearedCallback, null);
                DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskDescriptionChangedCallback, null);
                DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskDisappearedCallback, null);
                //Unregister ApprovalCallbacks
                DiskArbitrationLibrary.INSTANCE.DAUnregisterApprovalCallback(sessionRef, diskMountApprovalCallback, null);
                DiskArbitrationLibrary.INSTANCE.DAUnregisterApprovalCallback(sessionRef, diskUnmountApprovalCallback, null);
                // Unschedules the session from its queue before the CFRelease drops the reference.
                DiskArbitrationLibrary.INSTANCE.DASessionSetDispatchQueue(sessionRef, null);
                CoreFoundationLibrary.INSTANCE.CFRelease(sessionRef.getPointer());
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        } finally {
            sessionRef = null;
        }
    }

    @Override
    public void subscribe(IDeviceDetectedCallback callback) {
        // Null listeners are ignored. The copy-on-write list lets a listener subscribe while
        // events are being delivered.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unsubscribe(IDeviceDetectedCallback callback) {
        if (callback != null) {
            // Removes only the first matching entry, so a listener subscribed twice needs two
            // unsubscribe calls.
            callbacks.remove(callback);
        }
    }

    private void startWatchers() {

        // A null allocator asks CoreFoundation for its default allocator.
        sessionRef = DiskArbitrationLibrary.INSTANCE.DASessionCreate(null);

        diskAppearedCallback = new DiskArbitrationLibrary.DADiskAppearedCallback() {
            @Override
            public void apply(DADiskRef disk, Pointer context) {
                log.debug("diskAppeared: " +  disk.toHashMap());
                // A disk that fails the criteria on appearing is only logged, and nothing is
                // stored.
                if (!addVolumeAndDeviceIfCriteriaIsMet(disk)) {
                    log.debug("[IGNORED] diskAppeared: Criteria for watching volume where not met. disk: " +  disk.toHashMap());
                }
            }
        };
        INSTANCE.DARegisterDiskAppearedCallback(sessionRef, null, diskAppearedCallback, null);


        diskDisappearedCallback = new DiskArbitrationLibrary.DADiskDisappearedCallback() {
            @Override
            public void apply(DADiskRef disk, Pointer context) {
                log.debug("diskDisappeared: " +  disk.toHashMap());
                // The device is looked up by device path and the volume by media path, each on its
                // own. Listeners get handleDeviceRemoved before handleVolumeRemoved, and each is
                // skipped if its key was never recorded.
                deviceRemoved(disk.getDevicePath());
                volumeRemoved(disk.getMediaPath());
            }
        };
        INSTANCE.DARegisterDiskDisappearedCallback(sessionRef, null, diskDisappearedCallback, null);


        diskDescriptionChangedCallback = new DiskArbitrationLibrary.DADiskDescriptionChangedCallback() {
            @Override
            public void apply(DADiskRef disk, Pointer context) {
                log.debug("diskDescriptionChanged: " +  disk.toHashMap());
                // Re-runs the criteria. If they still hold, the re-add is deduplicated in
                // deviceAdded and volumeAdded. Otherwise only the volume is dropped, for example
                // when the volume path becomes null; the device entry stays in deviceMap.
                if (addVolumeAndDeviceIfCriteriaIsMet(disk)) {
                    return;
                }

                log.debug("REMOVING VOLUME: volume changed description, but should not be watched {}", disk.toHashMap());
                volumeRemoved(disk.getMediaPath());
            }
        };

        // Register a callback to monitor the Volume Path
        INSTANCE.DARegisterDiskDescriptionChangedCallback(
                sessionRef,
                null,
                CoreFoundationLibrary.INSTANCE.CFStringGetCharactersPtr(CFStringRef.CFSTR("DAVolumePath")),
                diskDescriptionChangedCallback,
                null);


        // Returning null means no dissenter, so every mount goes ahead; this callback only logs.
        diskMountApprovalCallback = new DiskArbitrationLibrary.DADiskMountApprovalCallback() {
            @Override
            public DADissenterRef apply(DADiskRef disk, Pointer context) {
                log.debug("diskMountApprovalRequested: " +  disk.toHashMap());
                // approve all mounts
                return null;
            }
        };
        INSTANCE.DARegisterDiskMountApprovalCallback(sessionRef, null, diskMountApprovalCallback, null);


        diskUnmountApprovalCallback = new DiskArbitrationLibrary.DADiskUnmountApprovalCallback() {
            @Override
            public DADissenterRef apply(DADiskRef disk, Pointer context) {
                log.debug("diskUnmountApproval: " +  disk.toHashMap());
                // approve all unmounts
                String mediaPath = disk.getMediaPath();
                // When the media path is known, the volume is taken out of volumeMap and listeners
                // get handleVolumeRemovalRequest. The null return still approves the unmount.
                // Because the entry is already gone, a later disappearance or description change
                // finds nothing and sends no handleVolumeRemoved.
                if (mediaPath != null) {
                    ejectRequested(mediaPath);
                }

                return null;
            }
        };
        INSTANCE.DARegisterDiskUnmountApprovalCallback(sessionRef, null, diskUnmountApprovalCallback, null);

        // Scheduling the session comes after all registrations, so every callback is in place
        // before events are delivered on the queue.
        INSTANCE.DASessionSetDispatchQueue(sessionRef, queue);
    }

    private boolean addVolumeAndDeviceIfCriteriaIsMet(DADiskRef disk) {
        boolean isExternal = detectionUtility.isDiskExternal(disk);
        boolean isNetwork = disk.isNetwork();
        String volumePath = disk.getVolumePath();

        log.debug("diskFound: isExternal = {}, isNetwork = {}, volumePath = {}, DISK = {}",
                isExternal, isNetwork, volumePath, disk.toHashMap());
        // All four conditions must hold. An external, non-network disk at "/Volumes/USB/" passes;
        // one mounted at "/" or with a null volume path does not.
        if (isExternal && !isNetwork && volumePath != null && volumePath.startsWith("/Volumes/")) {

            // This is exact string equality, so only the path with the trailing slash is excluded.
            // It matches MacCloudStorageLocationProvider.GOOGLE_FILE_STREAM_VOLUME_LOCATION.
            if (Objects.equals(volumePath, "/Volumes/GoogleDrive/")) {
                log.warn("[IGNORED] diskAppeared event for GoogleFileStream volume. Google File Stream should be monitored as personal cloud file activity, not removable media. Ignored Disk = {}", disk.toHashMap());
                return false;
            } else {
                // The device is added before the volume, so for a new device listeners see
                // handleDeviceAdded before handleVolumeAdded.
                deviceAdded(disk.getDevicePath(), getDevice(disk));
                volumeAdded(disk.getMediaPath(), new DetectionVolume(volumePath, getDevice(disk)));
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the device from the disk's description fields, with the bus string mapped through
     * getBusType.
     */
    DetectionDevice getDevice(DADiskRef disk) {
        DetectionDevice.Builder deviceBuilder = new DetectionDevice.Builder();

        deviceBuilder.busType(getBusType(disk));
        deviceBuilder.serialNumber(disk.getSerialNumber());
        deviceBuilder.capacity(disk.getCapacity());
        deviceBuilder.deviceName(disk.getModel());
        deviceBuilder.vendorName(disk.getVendor());
        return deviceBuilder.build();
    }

    /**
     * Matches whole strings, ignoring case. "usb" gives USB, while "USB 3", an empty string and
     * null all give UNKNOWN.
     */
    private static BusType getBusTypeFromString(String busTypeDescription) {
        if (busTypeDescription == null) {
            return BusType.UNKNOWN;
        } else if (busTypeDescription.equalsIgnoreCase("USB")) {
            return BusType.USB;
        } else if (busTypeDescription.equalsIgnoreCase("PCI")) {
            return BusType.PCI;
        } else if (busTypeDescription.equalsIgnoreCase("SATA")) {
            return BusType.SATA;
        } else if (busTypeDescription.equalsIgnoreCase("ThunderBolt")) {
            return BusType.THUNDERBOLT;
        } else if (busTypeDescription.equalsIgnoreCase("FireWire")) {
            return BusType.FIREWIRE;
        } else {
            return BusType.UNKNOWN;
        }
    }

    private BusType getBusType(DADiskRef disk) {
        BusType busType = getBusTypeFromString(disk.getBusType());
        if (busType == BusType.UNKNOWN) {
            log.debug("Unknown busType for disk: busType = {}, disk = {}", disk.getBusType(), disk.toHashMap());
        }

        return busType;
    }


    /**
     * If the media path already holds an equal volume (by DetectionVolume.equals), no event is
     * sent. If it holds a different volume, the old one is removed first, so listeners get
     * handleVolumeRemoved for it before handleVolumeAdded for the new one.
     */
    private void volumeAdded(String mediaPath, DetectionVolume volume) {
        DetectionVolume existingVolume = volumeMap.get(mediaPath);
        if (existingVolume != null) {
            if (existingVolume.equals(volume)) {
                log.debug("volumeAlreadyAdded: skipping re-adding the volume. volume = {}", volume);
                return;
            }

            log.debug("existingVolumeFoundWithSameMediaPath: removing old volume = {}, adding new volume = {}", existingVolume, volume);
            volumeRemoved(mediaPath);
        }

        volumeMap.put(mediaPath, volume);

        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeAdded(volume);
        }
    }


    /**
     * map.remove returns the stored volume, so listeners are notified only when something was
     * actually recorded under that path.
     */
    private void volumeRemoved(String mediaPath) {
        DetectionVolume volume;
        volume = volumeMap.remove(mediaPath);
        if (volume == null) {
            return;
        }

        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeRemoved(volume);
        }
    }

    /**
     * The first device stored for a path stays. A later, different DetectionDevice for the same
     * path neither replaces it nor notifies listeners, unlike volumeAdded.
     */
    private void deviceAdded(String devicePath, DetectionDevice device) {
        if (deviceMap.containsKey(devicePath)) {
            return;
        }

        deviceMap.put(devicePath, device);
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceAdded(device);
        }
    }

    private void deviceRemoved(String devicePath) {
        DetectionDevice device;
        device = deviceMap.remove(devicePath);
        if (device == null) {
            return;
        }

        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceRemoved(device);
        }
    }

    /**
     * Removes the volume the same way volumeRemoved does, but calls handleVolumeRemovalRequest on
     * the listeners instead.
     */
    private void ejectRequested(String mediaPath) {
        DetectionVolume volume;
        volume = volumeMap.remove(mediaPath);
        if (volume == null) {
            return;
        }

        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeRemovalRequest(volume);
        }
    }

    /**
     * These package-private accessors return the registered callbacks, or null before start. They
     * let code in the package invoke a callback directly.
     */
    DADiskAppearedCallback getDiskAppearedCallback() {
        return diskAppearedCallback;
    }

    DADiskDescriptionChangedCallback getDiskDescriptionChangedCallback() {
        return diskDescriptionChangedCallback;
    }

    DADiskDisappearedCallback getDiskDisappearedCallback() {
        return diskDisappearedCallback;
    }

    DADiskMountApprovalCallback getDiskMountApprovalCallback() {
        return diskMountApprovalCallback;
    }

    DADiskUnmountApprovalCallback getDiskUnmountApprovalCallback() {
        return diskUnmountApprovalCallback;
    }

    /**
     * Writes straight into the maps without notifying any listener.
     */
    void addDetectionDeviceToMap(String key, DetectionDevice detectionDevice){
        deviceMap.put(key, detectionDevice);
    }

    void addDetectionVolumeToMap(String key, DetectionVolume detectionVolume){
        volumeMap.put(key, detectionVolume);
    }

    DetectionDevice getDetectionDeviceByKey(String key) {
        return deviceMap.get(key);
    }

    DetectionVolume getVolumeByKey(String key) {
        return volumeMap.get(key);
    }
}
