package com.renrilin.os.win.detect;

import com.sun.jna.platform.win32.WinUser;

/**
 * Receives what DetectorWindow learns from WM_DEVICECHANGE: device interface paths, drive names
 * such as "E:", and the notify handle of a device whose volume is about to be locked.
 */
public interface IDetectorWindowCallback {
    /**
     * The string is a device interface path, as the type comment describes.
     */
    void detectorDeviceAdded(String deviceInstanceId);

    void detectorDeviceRemoved(String deviceInstanceId);

    void detectorVolumeAdded(String volume);

    void detectorVolumeRemoved(String volume);

    /**
     * This is the HDEVNOTIFY that RegisterDeviceNotification returned, so the receiver can match
     * it to its own registration.
     */
    void deviceRemoveRequested(WinUser.HDEVNOTIFY notifyHandle);
}
