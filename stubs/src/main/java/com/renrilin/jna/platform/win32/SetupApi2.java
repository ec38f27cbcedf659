/* Stand-in declarations for Windows' setupapi.dll beyond jna-platform's SetupApi: the volume interface
   GUID, SetupDiCreateDeviceInfoList, SetupDiOpenDeviceInterface and SP_DEVICE_INTERFACE_DETAIL_DATA.
   Loads only on Windows. */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

public interface SetupApi2 extends SetupApi {
    SetupApi2 INSTANCE = Native.load("setupapi", SetupApi2.class, W32APIOptions.DEFAULT_OPTIONS);

    /** GUID_DEVINTERFACE_VOLUME {53F5630D-B6BF-11D0-94F2-00A0C91EFB8B}, as jna-platform's DBT declares it. */
    Guid.GUID GUID_DEVINTERFACE_VOLUME = DBT.GUID_DEVINTERFACE_VOLUME;

    /** HDEVINFO SetupDiCreateDeviceInfoList(const GUID *ClassGuid, HWND hwndParent) */
    WinNT.HANDLE SetupDiCreateDeviceInfoList(Guid.GUID ClassGuid, WinDef.HWND hwndParent);

    /** BOOL SetupDiOpenDeviceInterfaceW(HDEVINFO, PCWSTR DevicePath, DWORD OpenFlags, PSP_DEVICE_INTERFACE_DATA) */
    boolean SetupDiOpenDeviceInterface(WinNT.HANDLE DeviceInfoSet, String DevicePath, int OpenFlags,
                                       SP_DEVICE_INTERFACE_DATA DeviceInterfaceData);

    /** SP_DEVICE_INTERFACE_DETAIL_DATA_W { DWORD cbSize; WCHAR DevicePath[ANYSIZE_ARRAY]; } laid over a caller's buffer. */
    @Structure.FieldOrder({"cbSize", "devicePath"})
    class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {
        public int cbSize;
        public char[] devicePath;

        /** bufferSize is the size the sizing call reported; packed so the structure fits it exactly. */
        public SP_DEVICE_INTERFACE_DETAIL_DATA(Pointer memory, int bufferSize) {
            super(memory, Structure.ALIGN_NONE);
            devicePath = new char[(bufferSize - 4) / Native.WCHAR_SIZE];
            // sizeof(SP_DEVICE_INTERFACE_DETAIL_DATA_W): 8 on 64-bit (aligned), 6 on 32-bit (packed)
            cbSize = Native.POINTER_SIZE == 8 ? 8 : 6;
        }
    }
}
