package com.renrilin.os.mac;

import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskRef;

/**
 * macOS disk queries the device detector needs from its caller.
 */
public interface IMacDeviceDetectionUtility {

    /**
     * A false result keeps the disk out of device and volume tracking.
     */
    boolean isDiskExternal(DADiskRef disk);
}
