/*
 * Detects removable storage devices and their volumes on Windows, and reports additions, removals
 * and removal requests to subscribed callbacks. Start opens a notification window and then scans
 * present volume interfaces through SetupAPI and the file-system roots. Only handles whose storage
 * bus type is 1394, USB, SD or MMC are kept. Later arrivals and removals come in through the
 * IDetectorWindowCallback methods. Device identity comes from parsing the "#"-separated interface
 * path, with a fallback that matches storage device numbers against disk interfaces, plus IOCTL
 * queries for bus type, serial and capacity. Two maps hold the state: devices keyed by lowercased
 * path, and volumes keyed by volume string, linked to devices by device number.
 */
package com.renrilin.os.win.detect;

import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.detect.IDeviceDetector;
import com.renrilin.jna.platform.win32.Kernel32_2;
import com.renrilin.jna.platform.win32.SetupApi2;
import com.renrilin.jna.platform.win32.Winioctl2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Winioctl;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceDetector implements IDeviceDetector, IDetectorWindowCallback {

    private static final Logger log = LoggerFactory.getLogger(DeviceDetector.class);

    /**
     * Dispatch loops iterate a snapshot of this list, so a subscribe or unsubscribe made during a
     * notification does not change the loop already running.
     */
    private List<IDeviceDetectedCallback> callbacks = new CopyOnWriteArrayList<IDeviceDetectedCallback>();
    private static final String UNKNOWN = "unknown";

    /**
     * Keys are the trimmed, lowercased device path, so an add and a later remove of the same path
     * match even when their case differs.
     */
    private final Map<String, DeviceData> deviceMap = new HashMap<String, DeviceData>();
    /**
     * Keyed by the volume string exactly as received, for example "E:", so detectorVolumeRemoved
     * must be given the same form that detectorVolumeAdded stored.
     */
    private final Map<String, VolumeData> volumeMap = new HashMap<String, VolumeData>();

    /**
     * The window is handed this detector, so its notifications land in the detectorDevice*,
     * detectorVolume* and deviceRemoveRequested methods below.
     */
    private final DetectorWindow window = new DetectorWindow(this);

    @Override
    public void start() {
        log.debug("Starting DeviceDetector");
        // The window is started before the startup scan, and startupScan only reports what is
        // already present.
        window.start();
        startupScan();
    }

    @Override
    public void stop() {
        log.debug("Stopping DeviceDetector");
        // Stopping only stops the window; deviceMap and volumeMap keep their entries.
        window.stop();
    }

    @Override
    public void subscribe(IDeviceDetectedCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unsubscribe(IDeviceDetectedCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    private void startupScan() {
        // Devices must be scanned first, because detectorVolumeAdded finds a volume's owner in
        // deviceMap by device number; with the order reversed every startup volume would get an
        // "unknown" device.
        scanForDevices();
        scanForVolumes();
    }

    private void scanForDevices() {
        WinNT.HANDLE hDeviceInfo = null;
        try {
            // Asks for present devices that expose the volume interface class, which gives one
            // interface path per volume.
            hDeviceInfo =
                SetupApi2.INSTANCE.SetupDiGetClassDevs(SetupApi2.GUID_DEVINTERFACE_VOLUME,
                    Pointer.NULL, Pointer.NULL, SetupApi.DIGCF_PRESENT | SetupApi.DIGCF_DEVICEINTERFACE);
            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiGetClassDevs: {}", Kernel32_2.INSTANCE.GetLastError());
                return;
            }

            // The callback always returns false, so every interface is visited and the returned
            // path is ignored; removable ones are registered and reported as additions.
            EnumDeviceInterfaces(hDeviceInfo, null, SetupApi2.GUID_DEVINTERFACE_VOLUME, new IDeviceEnumCallback() {
                @Override
                public boolean HandleDeviceInterface(String devicePathToCheck) {
                    if (isDeviceRemovable(devicePathToCheck)) {
                        prepareDeviceInfo(true, devicePathToCheck);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            log.warn("Error scanning for removable devices", e);
            return;
        } finally {
            if (hDeviceInfo != null) {
                SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
            }
        }
    }

    private void scanForVolumes() {
        // A root such as "E:\" loses its trailing backslash and becomes "\\.\E:", a device path
        // that CreateFile can open for the bus-type check.
        for (File fileRoot : File.listRoots()) {
            String root = fileRoot.getPath();
            if (root.endsWith("\\")) {
                root = root.substring(0, root.length() - 1);
            }

            String volumeName = "\\\\.\\" + root;
            if (isDeviceRemovable(volumeName)) {
                // Receives the bare "E:" form, which becomes the volumeMap key.
                detectorVolumeAdded(root);
            }
        }
    }

    /**
     * Walks the interfaces of deviceGuid with a growing index until SetupDiEnumDeviceInterfaces
     * fails. The callback decides whether to stop: the first path it accepts is returned, and null
     * means none was accepted. A non-null deviceInfoData limits the walk to one device's
     * interfaces.
     */
    private String EnumDeviceInterfaces(WinNT.HANDLE hDeviceInfo, Pointer deviceInfoData, Guid.GUID deviceGuid,
                                        IDeviceEnumCallback callback) {
        SetupApi.SP_DEVICE_INTERFACE_DATA devIntData = new SetupApi.SP_DEVICE_INTERFACE_DATA();
        // The structure is reused for every index, and cbSize must hold its own size before each
        // enumeration call.
        devIntData.cbSize = devIntData.size();

        int index = 0;
        // index++ is post-increment, so the first call uses index 0.
        while (SetupApi2.INSTANCE.SetupDiEnumDeviceInterfaces(hDeviceInfo, deviceInfoData, deviceGuid, index++,
            devIntData)) {
            devIntData.read();

            // Get the required buffer size. Call SetupDiGetDeviceInterfaceDetail with a NULL
            // DeviceInterfaceDetailData pointer, a DeviceInterfaceDetailDataSize of zero, and a valid
            // RequiredSize variable. In response to such a call, this function returns the required
            // buffer size at RequiredSize and fails with GetLastError returning
            // ERROR_INSUFFICIENT_BUFFER.

            IntByReference size = new IntByReference(0);
            if (!SetupApi2.INSTANCE.SetupDiGetDeviceInterfaceDetail(hDeviceInfo, devIntData, null, 0, size, null)) {
                int lastError = Kernel32_2.INSTANCE.GetLastError();
                // Only ERROR_INSUFFICIENT_BUFFER is the expected outcome of the sizing call; any
                // other error skips this interface, and the index has already advanced.
                if (lastError != WinError.ERROR_INSUFFICIENT_BUFFER) {
                    log.warn("Error calling SetupDiGetDeviceInterfaceDetail(size); error: {}", lastError);
                    continue;
                }
            }

            // Allocate an appropriately sized buffer and call the function again to get the interface details
            int buf_size = size.getValue();
            Pointer buffer = new Memory(buf_size);
            SetupApi2.SP_DEVICE_INTERFACE_DETAIL_DATA devIntDetail =
                new SetupApi2.SP_DEVICE_INTERFACE_DETAIL_DATA(buffer, buf_size);
            devIntDetail.write();

            // Call SetupDiGetDeviceInterfaceDetail() again, this time passing it the
            // DeviceInfoSet that includes the device in question and the address
            // of the device interface details buffer allocated above.
            // If the function succeeds, the return value is TRUE (1). The device path
            // is located in the DevicePath member of the structure pointed to by
            // DeviceInterfaceDetailData.
            if (!SetupApi2.INSTANCE.SetupDiGetDeviceInterfaceDetail(hDeviceInfo, devIntData, buffer, buf_size, null,
                null)) {
                int lastError = Kernel32_2.INSTANCE.GetLastError();
                // A failure that leaves last error at 0 is treated as success, and the path is
                // still read.
                if (lastError != 0) {
                    log.warn("Error calling SetupDiGetDeviceInterfaceDetail(data); error: {}", lastError);
                    continue;
                }
            }

            devIntDetail.read();
            // devicePath is turned into a String from its char array; a trailing terminator inside
            // the array would stay in the string, which prepareDeviceInfo's trim() removes.
            String devicePathToCheck = new String(devIntDetail.devicePath);

            log.debug("----> DeviceInterface: {}; DevPath: {}", devIntData.InterfaceClassGuid.toGuidString(),
                devicePathToCheck);

            if (callback.HandleDeviceInterface(devicePathToCheck)) {
                return devicePathToCheck;
            }
        }

        return null;
    }

    private WinNT.HANDLE openDevice(String deviceName, boolean genericRead) {
        // Read access is requested only when asked for; with access 0 the handle can still be used
        // for the device-number IOCTL. Sharing read and write lets the device stay open elsewhere
        // at the same time.
        return Kernel32_2.INSTANCE.CreateFile(deviceName, genericRead ? WinNT.GENERIC_READ : 0, WinNT.FILE_SHARE_READ
            | WinNT.FILE_SHARE_WRITE, null, WinNT.OPEN_EXISTING, 0, null);
    }

    /**
     * Opens the path, reads the storage descriptor and accepts only the listed native bus types.
     * It returns false when the open fails or the descriptor query fails, because nativeBusType
     * then stays 0. The handle is closed in every case.
     */
    private boolean isDeviceRemovable(String deviceName) {
        WinNT.HANDLE hFile = WinBase.INVALID_HANDLE_VALUE;
        try {
            hFile = openDevice(deviceName, true);

            if (hFile == WinBase.INVALID_HANDLE_VALUE) {
                int rc = Kernel32_2.INSTANCE.GetLastError();
                log.debug("Cannot open device: {}; error: {}", deviceName, rc);
                return false;
            }

            DeviceData data = new DeviceData(deviceName);
            // Only nativeBusType from this DeviceData is used; the object is thrown away
            // afterwards.
            data = getDeviceProperties(data, hFile);

            // 1394, USB, SD and MMC bus types
            int busType = data.nativeBusType;
            if (busType == 4 || busType == 7
                    || busType == 12 || busType == 13) {
                return true;
            } else {
                return false;
            }

        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }
    }

    /**
     * The notification handle stored here is what deviceRemoveRequested later compares against to
     * find this device.
     */
    protected void registerDevice(DeviceData data, String deviceName) {
        data.deviceHandle = window.registerDevice(deviceName);
    }

    /**
     * Builds a DeviceData from the path and dispatches it. Any exception is logged at debug level
     * and dropped, so a single unparsable path does not stop a scan loop or the window callback.
     * On add the device is parsed, queried, registered with the window, stored, then reported. On
     * remove the stored entry is used if there is one.
     */
    private void prepareDeviceInfo(boolean isAdd, String deviceName) {
        try {
            deviceName = deviceName.trim();
            String deviceNameKey = deviceName.toLowerCase();
            if (isAdd) {
                log.debug("Device added: {}; hash: {}", deviceName, deviceNameKey.hashCode());

                DeviceData data = new DeviceData(deviceName);
                data = getDeviceData(data, deviceName, false);
                data = getBusAndSize(data, deviceName);

                if (data.deviceClass.equalsIgnoreCase("scsi")) {
                    // For the scsi class the path-derived serial is replaced by the IOCTL serial
                    // reversed, for example ioSerialNumber "4321" becomes "1234". If the
                    // descriptor had no serial, the reverse of "unknown" is used.
                    data.serialNumber = new StringBuilder(data.ioSerialNumber).reverse().toString();
                }

                registerDevice(data, deviceName);

                // A repeated add of the same path overwrites the earlier entry and its
                // notification handle.
                deviceMap.put(deviceNameKey, data);

                deviceAdded(data);
            } else {

                log.debug("Device removed: {}; hash: {}", deviceName, deviceNameKey.hashCode());

                DeviceData data;
                if (deviceMap.containsKey(deviceNameKey)) {
                    data = deviceMap.remove(deviceNameKey);
                } else {
                    // We didn't get here via an add device first.
                    data = new DeviceData(deviceName);
                    // ignoreUnknown is true here, so a removal never starts the disk-class search
                    // in findDeviceData.
                    data = getDeviceData(data, deviceName, true);
                }

                deviceRemoved(data);
            }
        } catch (Exception e) {
            log.debug("Error preparing device info", e);
        }
    }

    private DeviceData getDeviceData(DeviceData data, String deviceName, boolean ignoreUnknown) {

        // The device number is read first, so findDeviceData can match on it.
        data.deviceNumber = getDeviceNumber(deviceName);

        String[] parts = deviceName.split("#");

        if (parts.length < 3) {
            log.debug("Device name does not have enough parts to parse: {}", deviceName);
            return data;
        }

        String deviceClass = parts[0];
        if (deviceClass.length() < 5) {
            log.debug("Invalid device class for: {}", deviceName);
            return data;
        }

        // Drops a fixed four-character prefix, such as "\\?\", before the class name.
        deviceClass = deviceClass.substring(4);

        data.deviceClass = deviceClass;

        if (deviceClass.equalsIgnoreCase("storage")) {
            String deviceType = parts[2].toLowerCase();

            if (deviceType.contains("usbstor")) {
                data = parseVendorAndName(data, parts[3]);
                data.serialNumber = parseSerialNumber(parts[4]);
            } else if (deviceType.contains("scsi")) {
                data = parseVendorAndName(data, parts[3]);
                data.serialNumber = parseSerialNumber(parts[5]);
            } else {
                if (!ignoreUnknown) {
                    // findDeviceData calls back into this method with ignoreUnknown set to true,
                    // which bounds the recursion to one level.
                    data = findDeviceData(data, deviceName);
                }
            }
        } else if (deviceClass.equalsIgnoreCase("usbstor")) {
            data = parseVendorAndName(data, parts[1]);
            data.serialNumber = parseSerialNumber(parts[2]);
        } else if (deviceClass.equalsIgnoreCase("scsi")) {
            data = parseVendorAndName(data, parts[1]);
            data.serialNumber = parseSerialNumber(parts[2]);
        } else {
            log.debug("Unsupported device class for: {}", deviceName);
            return data;
        }

        return data;
    }

    /**
     * Splits on "&" and fills vendor from parts[1] past a four-character prefix, and name from
     * parts[2] past a five-character prefix, turning underscores into spaces. Each field is set
     * only while it still reads "unknown", so values already set by getVendorAndNameAdvanced are
     * kept.
     */
    private DeviceData parseVendorAndName(DeviceData data, String text) {
        String[] parts = text.split("&");

        if (parts.length < 3) {
            log.debug("Unable to parse vendor and name from: {}", text);
            return data;
        }

        if (data.vendor.equals(UNKNOWN)) {
            String vendor = parts[1];
            // A vendor token of four characters or fewer carries nothing after its prefix, so
            // vendor stays "unknown"; the name check with five works the same way.
            if (vendor.length() > 4) {
                vendor = vendor.substring(4).replace('_', ' ');
                data.vendor = vendor;
            }
        }

        if (data.name.equals(UNKNOWN)) {
            String name = parts[2];
            if (name.length() > 5) {
                name = name.substring(5).replace('_', ' ');
                data.name = name;
            }
        }

        return data;
    }

    /**
     * Keeps the text before the first "&", turns underscores into spaces and trims. For example
     * "AB_12&0" becomes "AB 12".
     */
    private String parseSerialNumber(String text) {
        String sn = text;

        if (sn.contains("&")) {
            String[] parts = text.split("&");
            sn = parts[0];
        }

        sn = sn.replace('_', ' ');
        sn = sn.trim();

        return sn;
    }

    /**
     * Loads one device interface into an empty info set and reads its friendly name, falling back
     * to the description, and its manufacturer. It writes vendor and name directly into data,
     * overwriting them. The list is destroyed after the try, whether or not an exception was
     * thrown.
     */
    private DeviceData getVendorAndNameAdvanced(DeviceData data, String deviceName) {
        WinNT.HANDLE hDeviceInfo = null;

        try {
            hDeviceInfo = SetupApi2.INSTANCE.SetupDiCreateDeviceInfoList(null, null);
            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiCreateDeviceInfoList for {}; error: {}", deviceName,
                    Kernel32_2.INSTANCE.GetLastError());
                return data;
            }

            SetupApi.SP_DEVINFO_DATA deviceInfoData = new SetupApi.SP_DEVINFO_DATA();
            deviceInfoData.cbSize = deviceInfoData.size();
            // A failure here is only logged; the enumeration below then finds no entry and data is
            // left unchanged.
            if (!SetupApi2.INSTANCE.SetupDiOpenDeviceInterface(hDeviceInfo, deviceName, 0, null)) {
                log.warn("Error calling SetupDiOpenDeviceInterface for {}; error: {}", deviceName,
                    Kernel32_2.INSTANCE.GetLastError());
            }

            int index = 0;
            // This is an if and not a loop, so only the first device in the set, index 0, is read.
            if (SetupApi2.INSTANCE.SetupDiEnumDeviceInfo(hDeviceInfo, index++, deviceInfoData)) {
                deviceInfoData.read();

                // SPDRP_FRIENDLYNAME
                String friendlyName = getProperty(hDeviceInfo, deviceInfoData, 12);
                if (friendlyName.equalsIgnoreCase(UNKNOWN)) {
                    friendlyName = getProperty(hDeviceInfo, deviceInfoData, SetupApi.SPDRP_DEVICEDESC);
                }

                // SPDRP_MFG
                String manufacturer = getProperty(hDeviceInfo, deviceInfoData, 11);
                // This generic manufacturer string is mapped back to "unknown", so a later
                // parseVendorAndName can still fill vendor from the path.
                if (manufacturer.equalsIgnoreCase("(Standard disk drives)")) {
                    manufacturer = UNKNOWN;
                }

                data.vendor = manufacturer;
                data.name = friendlyName;
            }
        } catch (Exception e) {
            log.warn("Error getting vendor and device name", e);
        }

        if (hDeviceInfo != null) {
            SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
        }

        return data;
    }

    /**
     * Fallback for storage paths whose type is not recognised. It walks every present disk-class
     * device and its disk interfaces, looking for the interface whose storage device number equals
     * data.deviceNumber. On a match it takes the friendly names from SetupAPI and then parses the
     * matched disk path.
     */
    protected DeviceData findDeviceData(DeviceData data, String deviceName) {
        WinNT.HANDLE hDeviceInfo = null;
        try {
            // A number of 0 (the default) or -1 (lookup failed) means there is nothing to match,
            // so no SetupAPI search is made.
            if (data.deviceNumber <= 0) {
                return data;
            }

            hDeviceInfo = SetupApi2.INSTANCE.SetupDiGetClassDevs(SetupApi2.GUID_DEVINTERFACE_DISK, Pointer.NULL,
                Pointer.NULL, SetupApi.DIGCF_PRESENT | SetupApi.DIGCF_DEVICEINTERFACE);
            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiGetClassDevs for: {}; error: {}", deviceName,
                    Kernel32_2.INSTANCE.GetLastError());
                return data;
            }

            SetupApi.SP_DEVINFO_DATA deviceInfoData = new SetupApi.SP_DEVINFO_DATA();
            deviceInfoData.cbSize = deviceInfoData.size();

            int index = 0;
            while (SetupApi2.INSTANCE.SetupDiEnumDeviceInfo(hDeviceInfo, index++, deviceInfoData)) {
                deviceInfoData.read();

                String friendlyName = getProperty(hDeviceInfo, deviceInfoData, SetupApi.SPDRP_DEVICEDESC);
                log.debug("--> DeviceInst: {}; guid: {}; Desc: {}", deviceInfoData.DevInst,
                    deviceInfoData.InterfaceClassGuid.toGuidString(), friendlyName);

                String devicePathToCheck =
                    EnumDevices(hDeviceInfo, deviceInfoData, SetupApi2.GUID_DEVINTERFACE_DISK, data.deviceNumber);

                if (devicePathToCheck != null) {
                    // The return value is ignored because data is changed in place; running this
                    // first means vendor and name already set here are not overwritten by path
                    // parsing.
                    getVendorAndNameAdvanced(data, devicePathToCheck);
                    return getDeviceData(data, devicePathToCheck, true);
                }
            }
        } catch (Exception e) {
            log.warn("Error finding device data", e);
        } finally {
            if (hDeviceInfo != null) {
                SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
            }
        }

        return data;
    }

    /**
     * Restricts EnumDeviceInterfaces to one device by passing its SP_DEVINFO_DATA pointer. The
     * walk stops at the first interface whose device number equals deviceNumToMatch, and null
     * means none matched.
     */
    private String EnumDevices(WinNT.HANDLE hDeviceInfo, SetupApi.SP_DEVINFO_DATA deviceInfoData,
                               Guid.GUID deviceGuid, final int deviceNumToMatch) {
        log.debug("----> {}", deviceGuid.toGuidString());
        String devicePath =
            EnumDeviceInterfaces(hDeviceInfo, deviceInfoData.getPointer(), deviceGuid, new IDeviceEnumCallback() {
                @Override
                public boolean HandleDeviceInterface(String devicePathToCheck) {
                    int deviceNum = getDeviceNumber(devicePathToCheck);
                    return deviceNum == deviceNumToMatch;
                }
            });

        return devicePath;
    }

    /**
     * Opens the device for read and fills the bus type and IOCTL serial through
     * getDeviceProperties. It then fills capacity in bytes from the length query. On any failure
     * the fields keep their defaults, for example capacity stays 0.
     */
    protected DeviceData getBusAndSize(DeviceData data, String deviceName) {
        WinNT.HANDLE hFile = openDevice(deviceName, true);
        if (hFile == WinBase.INVALID_HANDLE_VALUE) {
            getLastError("Cannot open device: " + deviceName);
            return data;
        }

        try {

            data = getDeviceProperties(data, hFile);

            IntByReference dwBytesReturned = new IntByReference(0);
            Winioctl2.GET_LENGTH_INFORMATION gli = new Winioctl2.GET_LENGTH_INFORMATION();
            // IOCTL_DISK_GET_LENGTH_INFO
            if (Kernel32_2.INSTANCE.DeviceIoControl(hFile, 475228, null, 0, gli.getPointer(),
                gli.size(), dwBytesReturned, Pointer.NULL)) {
                gli.read();
                data.capacity = gli.Length.getValue();
            } else {
                log.warn("Error calling DeviceIoControl for {}; error: {}", deviceName, Kernel32_2.INSTANCE
                    .GetLastError());
            }

        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }

        return data;
    }

    /**
     * Two-step query: the first call fills only the fixed header, whose Size gives the full
     * descriptor length, and the second call reads the whole descriptor into a buffer of that
     * size. The serial is a narrow, zero-terminated string at SerialNumberOffset inside that same
     * buffer. An offset of 0 means no serial, and ioSerialNumber stays "unknown".
     */
    private DeviceData getDeviceProperties(DeviceData data, WinNT.HANDLE hFile) {
        Winioctl2.STORAGE_PROPERTY_QUERY spq = new Winioctl2.STORAGE_PROPERTY_QUERY();
        spq.PropertyId = 0; // StorageDeviceProperty
        spq.QueryType = 0; // PropertyStandardQuery

        Winioctl2.STORAGE_DESCRIPTOR_HEADER header = new Winioctl2.STORAGE_DESCRIPTOR_HEADER();

        IntByReference dwBytesReturned = new IntByReference(0);
        // IOCTL_STORAGE_QUERY_PROPERTY
        if (Kernel32_2.INSTANCE.DeviceIoControl(hFile, 2954240, spq.getPointer(), spq.size(),
            header.getPointer(), header.size(), dwBytesReturned, Pointer.NULL)) {
            header.read();

            Pointer buffer = new Memory(header.Size);

            if (Kernel32_2.INSTANCE.DeviceIoControl(hFile, 2954240, spq.getPointer(), spq.size(),
                buffer, header.Size, dwBytesReturned, Pointer.NULL)) {
                Winioctl2.STORAGE_DEVICE_DESCRIPTOR descriptor = new Winioctl2.STORAGE_DEVICE_DESCRIPTOR(buffer);

                data.nativeBusType = descriptor.BusType;
                data.busType = Convert(descriptor.BusType);

                if (descriptor.SerialNumberOffset != 0) {
                    String serialNumber = buffer.getString(descriptor.SerialNumberOffset);
                    if (serialNumber != null) {
                        serialNumber = serialNumber.trim();
                        data.ioSerialNumber = serialNumber;
                    }
                }

            } else {
                log.warn("Error calling DeviceIoControl (bus): {}", Kernel32_2.INSTANCE.GetLastError());
            }
        } else {
            log.debug("Error calling DeviceIoControl (size): {}", Kernel32_2.INSTANCE.GetLastError());
        }

        return data;
    }

    /**
     * Maps the native bus value onto BusType; values not listed map to UNKNOWN and are logged at
     * debug level.
     */
    private BusType Convert(int nativeBus) {

        BusType busType;

        switch (nativeBus) {
            case 1:
                busType = BusType.SCSI;
                break;
            case 4:
                busType = BusType.FIREWIRE;
                break;
            case 7:
                busType = BusType.USB;
                break;
            case 12:
                busType = BusType.SD;
                break;
            case 11:
                busType = BusType.SATA;
                break;
            default:
                log.debug("Unknown bus type: {}", nativeBus);
                busType = BusType.UNKNOWN;
        }

        return busType;
    }

    /**
     * Two-call pattern: the first call, with no buffer, only reports the required size. A size of
     * 0 or less returns "unknown" and logs the last error with the property code as its message.
     * Otherwise the value is read with its registry type and converted to text.
     */
    private String getProperty(WinNT.HANDLE hDeviceInfo, SetupApi.SP_DEVINFO_DATA devInfoData, int property) {
        String desc = UNKNOWN;

        IntByReference size = new IntByReference(0);
        SetupApi2.INSTANCE.SetupDiGetDeviceRegistryProperty(hDeviceInfo, devInfoData, property, null, null, 0, size);

        int buf_size = size.getValue();
        if (buf_size <= 0) {
            getLastError(Integer.toString(property));
            return desc;
        }

        IntByReference propertyRegDataType = new IntByReference(0);

        Pointer buffer = new Memory(buf_size);
        if (SetupApi2.INSTANCE.SetupDiGetDeviceRegistryProperty(hDeviceInfo, devInfoData, property,
            propertyRegDataType, buffer, buf_size, null)) {
            desc = extractDataFromRegistryLookup(propertyRegDataType.getValue(), buf_size, buffer);
        }

        return desc;
    }

    /**
     * Turns registry data into text. REG_NONE is read as a wide string like REG_SZ, REG_BINARY
     * becomes hex over requiredSize bytes, and DWORD and QWORD become decimal. Any other type
     * gives null.
     */
    private String extractDataFromRegistryLookup(int regDataType, int requiredSize, Pointer ptr) {
        String retValue = null;

        switch (regDataType) {
            case WinNT.REG_NONE:
            case WinNT.REG_SZ:
            case WinNT.REG_EXPAND_SZ:
                retValue = ptr.getWideString(0L);
                break;
            case WinNT.REG_BINARY:
                retValue = ByteArray.asHex(ptr.getByteArray(0L, requiredSize));
                break;
            case WinNT.REG_DWORD:
                retValue = ptr.getInt(0L) + "";
                break;
            case WinNT.REG_QWORD:
                retValue = ptr.getLong(0L) + "";
                break;
            default:
                log.warn("Unhandled registry data type: {}", regDataType);
        }

        return retValue;
    }

    /**
     * Returns the storage device number behind a path, or -1 if the open or the IOCTL fails. The
     * handle is opened without read access and is always closed. Volumes and disks report the same
     * number for the same physical device, which is what volume-to-device matching relies on.
     */
    protected int getDeviceNumber(String deviceName) {
        int deviceNumber = -1;

        WinNT.HANDLE hFile = openDevice(deviceName, false);
        if (hFile == WinBase.INVALID_HANDLE_VALUE) {
            getLastError("Cannot open device: " + deviceName);
            return deviceNumber;
        }

        try {

            IntByReference dwBytesReturned = new IntByReference(0);
            Winioctl.STORAGE_DEVICE_NUMBER sdn = new Winioctl.STORAGE_DEVICE_NUMBER();

            if (Kernel32_2.INSTANCE.DeviceIoControl(hFile, Winioctl.IOCTL_STORAGE_GET_DEVICE_NUMBER, Pointer.NULL, 0, sdn
                .getPointer(), sdn.size(), dwBytesReturned, Pointer.NULL)) {
                sdn.read();
                deviceNumber = sdn.DeviceNumber;
            } else {
                log.warn("Error retrieving device number for {}; error: {}", deviceName, Kernel32_2.INSTANCE
                    .GetLastError());
            }
        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }

        return deviceNumber;
    }

    /**
     * Logs only when the last error is non-zero and returns the code; callers here ignore the
     * returned value.
     */
    private int getLastError(String msg) {
        int rc = Kernel32_2.INSTANCE.GetLastError();
        if (rc != 0) {
            log.warn("Windows API error: {}; msg: {}", rc, msg);
        }
        return rc;
    }

    private void volumeAdded(DetectionVolume volume) {
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeAdded(volume);
        }
    }

    private void volumeRemoved(DetectionVolume volume) {
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeRemoved(volume);
        }
    }

    private void deviceAdded(DeviceData data) {
        // The public DetectionDevice is built once per event and shared by all callbacks.
        DetectionDevice device = buildDevice(data);
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceAdded(device);
        }
    }

    private void deviceRemoved(DeviceData data) {
        DetectionDevice device = buildDevice(data);
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceRemoved(device);
        }
    }

    /**
     * Only bus type, capacity, name, serial and vendor are passed on; the path, device number,
     * class and IOCTL serial stay internal.
     */
    private DetectionDevice buildDevice(DeviceData data) {
        DetectionDevice.Builder builder = new DetectionDevice.Builder();
        builder.busType(data.busType);
        builder.capacity(data.capacity);
        builder.deviceName(data.name);
        builder.serialNumber(data.serialNumber);
        builder.vendorName(data.vendor);
        return builder.build();
    }

    /**
     * Callback for handling full device enumeration. This is used to enumerate all the device interfaces associated
     * with a device.
     *
     * @see #EnumDeviceInterfaces
     */
    private interface IDeviceEnumCallback {
        boolean HandleDeviceInterface(String devicePath);
    }

    /**
     * Mutable record for one device. All text fields start as "unknown", which the parsing methods
     * use as the "not yet set" marker. devicePath is lowercased so it lines up with the deviceMap
     * key.
     */
    protected static class DeviceData {

        public final String devicePath;
        public BusType busType;
        public String serialNumber;
        public long capacity;
        public String vendor;
        public String name;
        public int nativeBusType;
        public String ioSerialNumber;
        public String deviceClass;
        public int deviceNumber;
        /**
         * Set by registerDevice and matched in deviceRemoveRequested; it stays null if no
         * registration happened.
         */
        public WinUser.HDEVNOTIFY deviceHandle;

        public DeviceData(String devicePath) {
            this.devicePath = devicePath.toLowerCase();
            busType = BusType.UNKNOWN;
            serialNumber = UNKNOWN;
            capacity = 0L;
            vendor = UNKNOWN;
            name = UNKNOWN;
            nativeBusType = 0;
            ioSerialNumber = UNKNOWN;
            deviceClass = UNKNOWN;
            deviceHandle = null;
            deviceNumber = 0;
        }
    }

    /**
     * Links a volume to the owning device's path and keeps the DetectionVolume that was reported,
     * so removal sends the same object.
     */
    protected static class VolumeData {

        public final String volumePath;
        public final String devicePath;
        public final DetectionVolume volume;

        public VolumeData(String volumePath, String devicePath, DetectionVolume volume) {
            this.volumePath = volumePath;
            this.devicePath = devicePath;
            this.volume = volume;
        }
    }

    /**
     * Linear scan returning the first stored device with this number, or null; with duplicates the
     * map's iteration order decides which one wins.
     */
    private DeviceData findDevice(int deviceNumber) {

        for (DeviceData dd : deviceMap.values()) {
            if (dd.deviceNumber == deviceNumber) {
                return dd;
            }
        }

        return null;
    }

    @Override
    public void detectorVolumeAdded(String volume) {
        // Placeholder used when no device can be matched, so the volume is still reported with
        // "unknown" fields.
        DeviceData dd = new DeviceData(UNKNOWN);

        String volumeName = "\\\\.\\" + volume;
        int deviceNumber = getDeviceNumber(volumeName);
        // Zero and -1 both count as "no number"; a number with no stored device keeps the
        // placeholder without a warning.
        if (deviceNumber > 0) {
            DeviceData found = findDevice(deviceNumber);
            if (found != null) {
                dd = found;
            }
        } else {
            log.warn("No device number found for volume: {}", volumeName);
        }

        // The reported name always ends in a backslash, for example "E:" becomes "E:\", while the
        // map key keeps the string as received.
        volumeName = volume;
        if (!volumeName.endsWith("\\")) {
            volumeName = volume + "\\";
        }
        DetectionVolume dv = new DetectionVolume(volumeName, buildDevice(dd));
        VolumeData volumeData = new VolumeData(volume, dd.devicePath, dv);

        volumeMap.put(volume, volumeData);
        volumeAdded(dv);
    }

    @Override
    public void detectorVolumeRemoved(String volume) {
        // A volume that was never added, or was already removed, produces no notification.
        VolumeData dv = volumeMap.remove(volume);
        if (dv != null) {
            volumeRemoved(dv.volume);
        }
    }

    @Override
    public void detectorDeviceAdded(String deviceInstanceId) {
        prepareDeviceInfo(true, deviceInstanceId);
    }

    @Override
    public void detectorDeviceRemoved(String deviceInstanceId) {
        prepareDeviceInfo(false, deviceInstanceId);
    }

    /**
     * Called when removal of a registered device is requested. It unregisters the notification
     * handle first, then finds the device owning that handle and asks every callback to let go of
     * each of its volumes. The device itself stays in deviceMap until detectorDeviceRemoved
     * arrives.
     */
    @Override
    public void deviceRemoveRequested(WinUser.HDEVNOTIFY notifyHandle) {
        // Unregister
        window.unregisterDevice(notifyHandle);

        // Find the device and request removal of its volumes
        DeviceData deviceData = null;
        for (DeviceData d : deviceMap.values()) {
            // Handles are opaque, so they are matched by their value; devices whose registration
            // failed carry no handle.
            if (d.deviceHandle != null && d.deviceHandle.equals(notifyHandle)) {
                deviceData = d;
                break;
            }
        }

        // A handle that matches no stored device means no volume requests are sent, although the
        // handle was already unregistered above.
        if (deviceData == null) {
            // Unknown device, nothing to do
            return;
        }

        for (VolumeData vd : volumeMap.values()) {
            // Volumes added with the placeholder device carry the path "unknown" and belong to no
            // device here.
            if (vd.devicePath == deviceData.devicePath) {
                for (IDeviceDetectedCallback callback : callbacks) {
                    callback.handleVolumeRemovalRequest(vd.volume);
                }
            }
        }
    }
}
