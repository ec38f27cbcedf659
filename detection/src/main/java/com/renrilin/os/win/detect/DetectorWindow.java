/*
 * Runs a hidden window so device-change notifications can be received and passed to an
 * IDetectorWindowCallback. A WindowConsumer thread creates the window, registers it for
 * volume-interface notifications and pumps its messages; the window procedure, callback, decodes
 * each WM_DEVICECHANGE message. Device and volume arrivals and removals become QueueItems on a
 * blocking queue, and a QueueConsumer thread drains that queue into the callback, off the message
 * thread. Removal requests (handle events and GUID_IO_VOLUME_LOCK custom events) call
 * deviceRemoveRequested directly on the window thread. Stopping posts WM_PLEASEEXIT to end the
 * pump, after which the window thread releases its handles.
 */
package com.renrilin.os.win.detect;

import com.renrilin.jna.platform.win32.DBT2;
import com.renrilin.jna.platform.win32.Kernel32_2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hidden window that receives device and volume change notifications and forwards them to a callback.
 */
class DetectorWindow implements WinUser.WindowProc {
    private static final Logger log = LoggerFactory.getLogger(DetectorWindow.class);

    /**
     * Message numbers from WM_APP upward are reserved for private use, so WM_PLEASEEXIT (0x8001)
     * cannot collide with a system message.
     */
    private final static int WM_APP = 0x8000;
    private final static int WM_PLEASEEXIT = WM_APP + 1;
    /**
     * The class name, module, window and notification handles are set by initialize on the window
     * thread and released by cleanup on that same thread.
     */
    private String windowClass;
    private WinDef.HMODULE hInst;
    private WinDef.HWND hWnd;
    private WinUser.HDEVNOTIFY hDevNotify;

    private final IDetectorWindowCallback callback;
    /**
     * The queue has no capacity limit, so put never has to wait for space on the window thread.
     */
    private final BlockingQueue<QueueItem> queue = new LinkedBlockingQueue<QueueItem>();

    protected QueueConsumer queueWorker;
    protected WindowConsumer windowWorker;

    private final Guid.GUID GUID_IO_VOLUME_LOCK = new Guid.GUID("50708874-c9af-11d1-8fef-00a0c9a06d32");

    public DetectorWindow(IDetectorWindowCallback callback) {
        this.callback = callback;
    }

    /**
     * Each worker is recreated only when it is missing or no longer running, so calling start
     * twice does not create duplicate threads.
     */
    public void start() {
        log.debug("Starting DetectionWindow");
        if (queueWorker == null || !queueWorker.isRunning()) {
            queueWorker = new QueueConsumer();
            queueWorker.start(true);
        }

        if (windowWorker == null || !windowWorker.isRunning()) {
            windowWorker = new WindowConsumer();
            windowWorker.start(true);
        }
    }

    /**
     * The window worker is stopped first, which posts WM_PLEASEEXIT to end its pump; the queue
     * worker is also interrupted because it may be blocked in queue.take().
     */
    public void stop() {
        log.debug("Stopping DetectionWindow");
        if (windowWorker != null) {
            windowWorker.stop();
            windowWorker = null;
        }
        if (queueWorker != null) {
            queueWorker.stop();
            queueWorker.interrupt();
            queueWorker = null;
        }
    }

    /**
     * Windows related code
     */
    public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {

        switch (uMsg) {

            case WinUser.WM_DESTROY:
                User32.INSTANCE.PostQuitMessage(0);
                return new WinDef.LRESULT(0);

            case WinUser.WM_DEVICECHANGE: {
                WinDef.LRESULT lResult = onDeviceChange(wParam, lParam);
                if (lResult != null) {
                    return lResult;
                }
            }
            break;

            case WM_PLEASEEXIT:
                log.debug("WM_PLEASEEXIT received");
                User32.INSTANCE.PostQuitMessage(0);
                return new WinDef.LRESULT(0);
        }
        return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
    }

    /**
     * The order is required: the class must be registered before a window of that class name can
     * be created, and the window must exist before notifications can target hWnd. Each failure
     * logs the last error and returns false. Anything created by then is released by cleanup,
     * which attempts to unregister the class because windowClass is already set.
     */
    protected boolean initialize() {

        // Windows class
        windowClass = "Code42WindowClass";
        hInst = Kernel32_2.INSTANCE.GetModuleHandle("");

        // register window class
        WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
        wClass.hInstance = hInst;
        // Makes this object the window procedure, so every message for the window arrives in
        // callback.
        wClass.lpfnWndProc = DetectorWindow.this;
        wClass.lpszClassName = windowClass;
        WinDef.ATOM classAtom = User32.INSTANCE.RegisterClassEx(wClass);
        // RegisterClassEx returns a zero atom on failure.
        if (0 == classAtom.longValue()) {
            checkLastError("RegisterClassEx");
            log.debug("RegisterClassEx failed");
            return false;
        }

        // create new window
        hWnd = User32.INSTANCE.CreateWindowEx(
                User32.WS_EX_TOPMOST,
                windowClass,
                "Code42 hidden helper window used only to catch windows events",
                0, 0, 0, 0, 0,
                null, // WM_DEVICECHANGE contradicts parent=WinUser.HWND_MESSAGE
                null, // no menu
                hInst,
                null  // no extra data
        );
        if (hWnd == null) {
            checkLastError("CreateWindowEx");
            log.debug("CreateWindowEx failed");
            return false;
        }

        // register for volume interface notifications
        DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
        // dbcc_size must hold the structure size so Windows can read the filter correctly.
        notificationFilter.dbcc_size = notificationFilter.size();
        notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
        // Filtering on the volume interface class makes arrivals and removals arrive as
        // DBT_DEVTYP_DEVICEINTERFACE and go to deviceChanged.
        notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_VOLUME;
        hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, User32.DEVICE_NOTIFY_WINDOW_HANDLE);
        if (hDevNotify == null) {
            checkLastError("RegisterDeviceNotification");
            log.debug("RegisterDeviceNotification failed");
            return false;
        }

        return true;
    }

    /**
     * Opens the device with no read or write access and full sharing, only to obtain a handle. It
     * then registers that handle for notifications, so query-remove and custom events for this
     * device reach the window. Returns the notification handle, or null on any failure. The same
     * handle later comes back as dbch_hdevnotify in deviceRemoveRequested, so callers can match
     * events to their registrations, and it should be released with unregisterDevice.
     */
    public WinUser.HDEVNOTIFY registerDevice(String devicePath) {
        WinNT.HANDLE handle = WinBase.INVALID_HANDLE_VALUE;
        WinUser.HDEVNOTIFY notifyHandle = null;

        try {
            log.debug("registerDevice: " + devicePath);

            // open device
            handle = Kernel32_2.INSTANCE.CreateFile(
                    devicePath,
                    0,
                    WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE,
                    null,
                    WinNT.OPEN_EXISTING,
                    0,
                    null);

            // The last error is read immediately, before any other native call can overwrite it.
            if (handle == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Unable to open device: {}, err: {}", devicePath, Kernel32_2.INSTANCE.GetLastError());
                return notifyHandle;
            }

            DBT2.DEV_BROADCAST_HANDLE notificationFilter = new DBT2.DEV_BROADCAST_HANDLE();
            notificationFilter.dbch_size = notificationFilter.size();
            notificationFilter.dbch_devicetype = DBT.DBT_DEVTYP_HANDLE;
            notificationFilter.dbch_handle = handle;

            notifyHandle = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, User32.DEVICE_NOTIFY_WINDOW_HANDLE);
            if (notifyHandle == null) {
                checkLastError("RegisterDeviceNotification (registerDevice)");
                log.warn("Error regisering for device notifications for: " + devicePath);
            }
        } catch (Exception e) {
            log.warn("Unable to register for device notifications: {}", devicePath, e);
        } finally {
            // Close handle
            if (handle != WinBase.INVALID_HANDLE_VALUE) {
                Kernel32_2.INSTANCE.CloseHandle(handle);
            }
        }

        return notifyHandle;
    }

    public void unregisterDevice(WinUser.HDEVNOTIFY notifyHandle) {
        boolean ret = User32.INSTANCE.UnregisterDeviceNotification(notifyHandle);
        if (!ret) {
            checkLastError("UnregisterDeviceNotification");
            log.debug("unregisterDevice failed");
        }
    }

    /**
     * Releases resources in reverse order of creation: the notification first, then the window,
     * then the class. A class can only be unregistered once its window is gone.
     */
    private void cleanup() {
        if (hDevNotify != null) {
            User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
            hDevNotify = null;

        }

        if (hWnd != null) {
            Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
        }

        if (hWnd != null) {
            User32.INSTANCE.DestroyWindow(hWnd);
            hWnd = null;
        }

        // A class can only be unregistered once no window of it exists.
        if (windowClass != null) {
            User32.INSTANCE.UnregisterClass(windowClass, hInst);
            hInst = null;
        }
    }

    /**
     * A null result means DefWindowProc handles the message. Exceptions are caught and logged so
     * they never propagate into the native window procedure.
     */
    protected WinDef.LRESULT onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {

        try {
            switch (wParam.intValue()) {
                // device tree changed; leave it to default processing
                case DBT.DBT_DEVNODES_CHANGED:
                    return null;

                // device events
                case DBT.DBT_DEVICEARRIVAL:
                    return onDeviceChange(lParam, true);
                case DBT.DBT_DEVICEQUERYREMOVE:
                // A removal query and a completed removal are both reported as a removal.
                case DBT.DBT_DEVICEREMOVECOMPLETE:
                    return onDeviceChange(lParam, false);
                case DBT.DBT_CUSTOMEVENT:
                    return onCustomEvent(lParam);
                default:
                    log.debug("Unknown WM_DEVICECHANGE message received: {}", wParam.intValue());
                    break;
            }
        } catch (Exception e) {
            log.warn("Problem handling onDeviceChange notification", e);
        }
        // default = TRUE result for any message type not explicitly handled
        return null;
    }

    private WinDef.LRESULT onCustomEvent(WinDef.LPARAM lParam) {
        // The header at the lParam address is read first to learn the device type before the
        // memory is reinterpreted as the larger handle structure.
        DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());
        if (bhdr.dbch_devicetype == DBT.DBT_DEVTYP_HANDLE) {
            DBT2.DEV_BROADCAST_HANDLE dbh = new DBT2.DEV_BROADCAST_HANDLE(bhdr.getPointer());
            if (GUID_IO_VOLUME_LOCK.equals(dbh.dbch_eventguid)) {
                // QUERY for lock to unmount device
                callback.deviceRemoveRequested(dbh.dbch_hdevnotify);
                // Returning 1 reports the lock query as handled.
                return new WinDef.LRESULT(1);
            }

            log.debug("Unhandled DBT_CUSTOMEVENT message received. eventGuid = {}", dbh.dbch_eventguid.toGuidString());

        } else {
            log.debug("Unhandled DBT_CUSTOMEVENT message received");
        }
        return null;
    }

    /**
     * Returns 1 for every recognised device type, including OEM and port types, which are ignored.
     * Any other type returns null and goes to default processing.
     */
    protected WinDef.LRESULT onDeviceChange(WinDef.LPARAM lParam, boolean isAdd) {
        DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());

        switch (bhdr.dbch_devicetype) {
            case DBT.DBT_DEVTYP_DEVICEINTERFACE: {
                DBT.DEV_BROADCAST_DEVICEINTERFACE bdif = new DBT.DEV_BROADCAST_DEVICEINTERFACE(bhdr.getPointer());
                deviceChanged(isAdd, bdif.getDbcc_name());
                break;
            }
            case DBT.DBT_DEVTYP_HANDLE: {
                DBT2.DEV_BROADCAST_HANDLE dbh = new DBT2.DEV_BROADCAST_HANDLE(bhdr.getPointer());

                // Handle-type events come from devices registered through registerDevice; they go
                // straight to the callback instead of the queue.
                callback.deviceRemoveRequested(dbh.dbch_hdevnotify);
                break;
            }
            case DBT.DBT_DEVTYP_VOLUME: {
                DBT.DEV_BROADCAST_VOLUME bvl = new DBT.DEV_BROADCAST_VOLUME(bhdr.getPointer());

                // convert unitmask to drive string
                int logicalDriveAffected = bvl.dbcv_unitmask;
                String drive;
                int driveLetterIndex = 0;
                while (logicalDriveAffected != 0) {
                    if (0 != (logicalDriveAffected & 0x01)) {
                        drive = String.format("%c:", (char) ('A' + driveLetterIndex));

                        volumeChanged(isAdd, drive);
                    }
                    // The unsigned shift lets the loop end even when the top bit is set; with a
                    // signed shift a negative mask would never reach zero.
                    logicalDriveAffected = logicalDriveAffected >>> 1;
                    driveLetterIndex++;
                }
                break;
            }
            case DBT.DBT_DEVTYP_OEM:
            case DBT.DBT_DEVTYP_PORT:
                break;
            default:
                return null;
        }

        // TRUE for success, else on DBT_DEVICEQUERYREMOVE will get BROADCAST_QUERY_DENY to stop eject
        return new WinDef.LRESULT(1);
    }

    /**
     * Only queues the item; the callback runs later on the QueueConsumer thread. If the put is
     * interrupted, the event is logged and dropped.
     */
    private void deviceChanged(boolean isAdd, String deviceName) {
        log.debug("deviceChanged: {}", deviceName);

        QueueItem.Action action = isAdd ? QueueItem.Action.devicedAdded : QueueItem.Action.deviceRemoved;
        QueueItem item = new QueueItem(action, deviceName);

        try {
            queue.put(item);
        } catch (InterruptedException e) {
            log.warn("Unexepected exception while adding item to queue: {}", deviceName, e);
        }
    }

    private void volumeChanged(boolean isAdd, String volumeName) {
        log.debug("volumeChanged: {}", volumeName);

        QueueItem.Action action = isAdd ? QueueItem.Action.volumeAdded : QueueItem.Action.volumeRemoved;
        QueueItem item = new QueueItem(action, volumeName);

        try {
            queue.put(item);
        } catch (InterruptedException e) {
            log.warn("Unexepected exception while adding item to queue: {}", volumeName, e);
        }
    }

    /**
     * Must be called directly after the failing native call, before anything else changes the
     * thread's last error. The code is logged only when it is nonzero, and callers ignore the
     * return value.
     */
    private int checkLastError(String caller) {
        int rc = Kernel32_2.INSTANCE.GetLastError();
        if (rc != 0) {
            log.warn(caller + " error: " + rc);
        }
        return rc;
    }

    /**
     * Exceptions from the callback are caught and logged for each item, so one bad item does not
     * stop the processing of later ones.
     */
    private void processItem(QueueItem item) {
        try {
            switch (item.action) {
                case deviceRemoved:
                    callback.detectorDeviceRemoved(item.data);
                    break;
                case devicedAdded:
                    callback.detectorDeviceAdded(item.data);
                    break;
                case volumeAdded:
                    callback.detectorVolumeAdded(item.data);
                    break;
                case volumeRemoved:
                    callback.detectorVolumeRemoved(item.data);
                    break;
                default:
                    log.warn("Unsupported action: {}", item.action);
                    break;
            }
        } catch (Exception e) {
            log.warn("Problem while processing queue item", e);
        }
    }

    /**
     * GetMessage returns 0 for WM_QUIT and -1 on error, and both end the loop because of the > 0
     * test. worker.isRunning is checked only after a message has been retrieved, which is why
     * stopping also posts a message to wake the pump.
     */
    protected void messagePump(AWorker worker) {
        WinUser.MSG msg = new WinUser.MSG();
        while (User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) > 0 && worker.isRunning()) {
            User32.INSTANCE.TranslateMessage(msg);
            User32.INSTANCE.DispatchMessage(msg);
        }

        log.debug("Exiting message pump");
    }

    /**
     * PostMessage returns without waiting, so this can be called from another thread. The message
     * is handled in callback, which posts the quit that ends the pump.
     */
    protected void postStopMessage() {
        User32.INSTANCE.PostMessage(hWnd, WM_PLEASEEXIT, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
    }


    /**
     * Pairs an action with the device interface name or drive string it concerns.
     */
    private static class QueueItem {
        public enum Action {
            volumeAdded,
            volumeRemoved,
            devicedAdded,
            deviceRemoved
        }

        public final Action action;
        public final String data;

        public QueueItem(Action action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    /**
     * Each doWork call blocks in take until one item is available and then processes it.
     */
    private class QueueConsumer extends AWorker {

        public QueueConsumer() {
            super("DetectorWindow_Queue");
        }

        @Override
        protected void doWork() throws Throwable {
            QueueItem item = queue.take();
            processItem(item);
        }

        @Override
        protected boolean handleException(Throwable e) {
            // InterruptedException is expected when stop interrupts the blocked take, so it is not
            // logged.
            if (!(e instanceof InterruptedException)) {
                log.warn("Problem in QueueConsumer thread", e);
            }
            return true;
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }
    }

    /**
     * Window creation, message pumping and cleanup all run on this one thread, as Windows requires
     * a window's messages to be retrieved by the thread that created it.
     */
    private class WindowConsumer extends AWorker {

        public WindowConsumer() {
            super("DetectorWindow_MessagePump");
        }

        @Override
        protected void doWork() throws Throwable {
            try {
                if (!initialize()) {
                    log.debug("DetectorWindow not intialized; exiting window thread");
                    return;
                }
                messagePump(this);
            } catch (Exception e) {
                log.warn("Message pump exception", e);
            } finally {
                cleanup();
                super.stop();
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            if (!(e instanceof InterruptedException)) {
                log.warn("Problem in WindowConsumer thread", e);
            }
            return true;
        }

        @Override
        public void stop() {
            super.stop();
            postStopMessage();
        }
    }
}
