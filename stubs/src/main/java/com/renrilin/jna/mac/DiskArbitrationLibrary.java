/* Stand-in for the macOS DiskArbitration framework: plain Java sessions, registered callbacks and a
 * dispatch queue, with attachDisk/changeDisk/ejectDisk/detachDisk in place of real hardware. */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DiskArbitrationLibrary {
    public static final DiskArbitrationLibrary INSTANCE = new DiskArbitrationLibrary();
    /** The serial dispatch queue the callbacks run on. */
    public static final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DiskArbitration dispatch queue");
        t.setDaemon(true);
        return t;
    });

    // Description keys as macOS names them; the serial number is the stand-in's own key.
    public static final String kDADiskDescriptionVolumePathKey = "DAVolumePath";
    public static final String kDADiskDescriptionVolumeNetworkKey = "DAVolumeNetwork";
    public static final String kDADiskDescriptionMediaPathKey = "DAMediaPath";
    public static final String kDADiskDescriptionMediaSizeKey = "DAMediaSize";
    public static final String kDADiskDescriptionDevicePathKey = "DADevicePath";
    public static final String kDADiskDescriptionDeviceModelKey = "DADeviceModel";
    public static final String kDADiskDescriptionDeviceVendorKey = "DADeviceVendor";
    public static final String kDADiskDescriptionDeviceProtocolKey = "DADeviceProtocol";
    public static final String kDADiskDescriptionDeviceSerialKey = "DADeviceSerial";

    public interface DADiskAppearedCallback extends Callback {
        void apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskDescriptionChangedCallback extends Callback {
        /**
         * Unlike macOS, whose description-changed callback also receives the array of keys that
         * changed, this one gets only the disk and the context.
         */
        void apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskDisappearedCallback extends Callback {
        void apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskMountApprovalCallback extends Callback {
        DADissenterRef apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskUnmountApprovalCallback extends Callback {
        DADissenterRef apply(DADiskRef disk, Pointer context);
    }

    /** Returned by an approval callback to refuse the mount or unmount. */
    public static class DADissenterRef {
    }

    public static class DASessionRef extends PointerType {
        private final List<Registration> registrations = new CopyOnWriteArrayList<>();
        private volatile ExecutorService queue;

        DASessionRef(Pointer pointer) {
            super(pointer);
        }
    }

    /** A disk, read from its description map. */
    public static class DADiskRef {
        private final Map<String, Object> description;

        DADiskRef(Map<String, Object> description) {
            this.description = description;
        }

        public HashMap<String, Object> toHashMap() {
            return new HashMap<>(description);
        }

        private String string(String key) {
            Object value = description.get(key);
            return value == null ? null : value.toString();
        }

        public String getVolumePath() {
            return string(kDADiskDescriptionVolumePathKey);
        }

        public boolean isNetwork() {
            return Boolean.TRUE.equals(description.get(kDADiskDescriptionVolumeNetworkKey));
        }

        public String getMediaPath() {
            return string(kDADiskDescriptionMediaPathKey);
        }

        public long getCapacity() {
            Object size = description.get(kDADiskDescriptionMediaSizeKey);
            return size instanceof Number ? ((Number) size).longValue() : 0;
        }

        public String getDevicePath() {
            return string(kDADiskDescriptionDevicePathKey);
        }

        public String getModel() {
            return string(kDADiskDescriptionDeviceModelKey);
        }

        public String getVendor() {
            return string(kDADiskDescriptionDeviceVendorKey);
        }

        public String getBusType() {
            return string(kDADiskDescriptionDeviceProtocolKey);
        }

        public String getSerialNumber() {
            return string(kDADiskDescriptionDeviceSerialKey);
        }
    }

    private record Registration(Callback callback, String watch, Pointer context) {
    }

    private final AtomicLong nextSession = new AtomicLong();
    private final List<DASessionRef> sessions = new CopyOnWriteArrayList<>();
    private final List<DADiskRef> disks = new CopyOnWriteArrayList<>();

    private DiskArbitrationLibrary() {
    }

    public DASessionRef DASessionCreate(Pointer allocator) {
        // The allocator is ignored, and the session pointer is a counter starting at 1 rather than
        // an address.
        DASessionRef session = new DASessionRef(new Pointer(nextSession.incrementAndGet()));
        sessions.add(session);
        return session;
    }

    /** Called by CFRelease: a released session gets no more events. */
    void release(Pointer pointer) {
        // One release drops the session at once, where CoreFoundation frees an object only when
        // its retain count reaches zero.
        sessions.removeIf(s -> s.getPointer().equals(pointer));
    }

    /** Scheduling a session reports every disk already present to its appeared callbacks, as macOS does. */
    public void DASessionSetDispatchQueue(DASessionRef session, ExecutorService queue) {
        session.queue = queue;
        if (queue != null) {
            for (DADiskRef disk : disks) {
                deliver(session, DADiskAppearedCallback.class, disk, null);
            }
        }
    }

    /**
     * The match argument is ignored here, so every registered callback sees every disk; in macOS a
     * non-null match limits a callback to disks whose description matches.
     */
    public void DARegisterDiskAppearedCallback(DASessionRef session, Pointer match, DADiskAppearedCallback callback, Pointer context) {
        session.registrations.add(new Registration(callback, null, context));
    }

    /** watch names the one description key whose changes are reported; null reports every change. */
    public void DARegisterDiskDescriptionChangedCallback(DASessionRef session, Pointer match, String watch,
                                                         DADiskDescriptionChangedCallback callback, Pointer context) {
        // macOS takes an array of keys to watch; this stub takes a single key.
        session.registrations.add(new Registration(callback, watch, context));
    }

    public void DARegisterDiskDisappearedCallback(DASessionRef session, Pointer match, DADiskDisappearedCallback callback, Pointer context) {
        session.registrations.add(new Registration(callback, null, context));
    }

    public void DARegisterDiskMountApprovalCallback(DASessionRef session, Pointer match, DADiskMountApprovalCallback callback, Pointer context) {
        session.registrations.add(new Registration(callback, null, context));
    }

    public void DARegisterDiskUnmountApprovalCallback(DASessionRef session, Pointer match, DADiskUnmountApprovalCallback callback, Pointer context) {
        session.registrations.add(new Registration(callback, null, context));
    }

    public void DAUnregisterCallback(DASessionRef session, Callback callback, Pointer context) {
        // Only the callback is compared and the context is ignored, so every registration of that
        // callback is dropped; macOS removes the one matching both callback and context.
        session.registrations.removeIf(r -> r.callback() == callback);
    }

    public void DAUnregisterApprovalCallback(DASessionRef session, Callback callback, Pointer context) {
        session.registrations.removeIf(r -> r.callback() == callback);
    }

    /**
     * Plugs in a disk: it appears unmounted; if the description holds a volume path, the mount is
     * put to the approval callbacks and, unless one dissents, the volume path is set (description changed).
     */
    public DADiskRef attachDisk(Map<String, Object> description) {
        Map<String, Object> map = new HashMap<>(description);
        Object volumePath = map.remove(kDADiskDescriptionVolumePathKey);
        DADiskRef disk = new DADiskRef(map);
        disks.add(disk);
        deliverAll(DADiskAppearedCallback.class, disk, null);
        if (volumePath != null && deliverAll(DADiskMountApprovalCallback.class, disk, null) == null) {
            Map<String, Object> mount = new HashMap<>();
            mount.put(kDADiskDescriptionVolumePathKey, volumePath);
            changeDisk(disk, mount);
        }
        return disk;
    }

    /** Sets description values (a null value removes the key) and reports the keys that changed. */
    public void changeDisk(DADiskRef disk, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object old = change.getValue() == null ? disk.description.remove(change.getKey())
                    : disk.description.put(change.getKey(), change.getValue());
            if (!Objects.equals(old, change.getValue())) {
                // Each changed key gets its own round of callbacks, where macOS reports keys that
                // change together in one call.
                deliverAll(DADiskDescriptionChangedCallback.class, disk, change.getKey());
            }
        }
    }

    /** Ejects a disk: a mounted volume must pass the unmount approval callbacks; false when one dissents. */
    public boolean ejectDisk(DADiskRef disk) {
        if (disk.getVolumePath() != null) {
            if (deliverAll(DADiskUnmountApprovalCallback.class, disk, null) != null) {
                return false;
            }
            Map<String, Object> unmount = new HashMap<>();
            unmount.put(kDADiskDescriptionVolumePathKey, null);
            changeDisk(disk, unmount);
        }
        detachDisk(disk);
        return true;
    }

    /** Pulls a disk out without asking: only the disappeared callbacks run. */
    public void detachDisk(DADiskRef disk) {
        if (disks.remove(disk)) {
            deliverAll(DADiskDisappearedCallback.class, disk, null);
        }
    }

    /** Runs the callbacks of every live scheduled session; returns the first dissenter, if any. */
    private DADissenterRef deliverAll(Class<? extends Callback> kind, DADiskRef disk, String changedKey) {
        DADissenterRef dissenter = null;
        for (DASessionRef session : sessions) {
            DADissenterRef d = deliver(session, kind, disk, changedKey);
            dissenter = dissenter == null ? d : dissenter;
        }
        return dissenter;
    }

    /** Runs the session's callbacks of one kind on its dispatch queue and waits for them. */
    private DADissenterRef deliver(DASessionRef session, Class<? extends Callback> kind, DADiskRef disk, String changedKey) {
        ExecutorService sessionQueue = session.queue;
        DADissenterRef dissenter = null;
        for (Registration r : session.registrations) {
            if (sessionQueue == null || !kind.isInstance(r.callback())
                    || (changedKey != null && r.watch() != null && !r.watch().equals(changedKey))) {
                continue;
            }
            // The changing thread blocks until the queue has run the callback; in macOS callbacks
            // arrive on the queue without anyone waiting on them.
            DADissenterRef d = await(sessionQueue, () -> call(r.callback(), disk, r.context()));
            dissenter = dissenter == null ? d : dissenter;
        }
        return dissenter;
    }

    private static DADissenterRef call(Callback callback, DADiskRef disk, Pointer context) {
        if (callback instanceof DADiskMountApprovalCallback) {
            return ((DADiskMountApprovalCallback) callback).apply(disk, context);
        } else if (callback instanceof DADiskUnmountApprovalCallback) {
            return ((DADiskUnmountApprovalCallback) callback).apply(disk, context);
        } else if (callback instanceof DADiskAppearedCallback) {
            ((DADiskAppearedCallback) callback).apply(disk, context);
        } else if (callback instanceof DADiskDescriptionChangedCallback) {
            ((DADiskDescriptionChangedCallback) callback).apply(disk, context);
        } else {
            ((DADiskDisappearedCallback) callback).apply(disk, context);
        }
        return null;
    }

    private static <T> T await(ExecutorService queue, Callable<T> task) {
        try {
            return queue.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
