/* Stand-in declarations for Windows' winioctl.h beyond jna-platform's Winioctl: the structures of
   IOCTL_DISK_GET_LENGTH_INFO and IOCTL_STORAGE_QUERY_PROPERTY (StorageDeviceProperty). */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winioctl;

public interface Winioctl2 extends Winioctl {

    /** GET_LENGTH_INFORMATION { LARGE_INTEGER Length; } */
    @Structure.FieldOrder({"Length"})
    class GET_LENGTH_INFORMATION extends Structure {
        public WinNT.LARGE_INTEGER Length = new WinNT.LARGE_INTEGER();
    }

    /** STORAGE_PROPERTY_QUERY { STORAGE_PROPERTY_ID PropertyId; STORAGE_QUERY_TYPE QueryType; BYTE AdditionalParameters[1]; } */
    @Structure.FieldOrder({"PropertyId", "QueryType", "AdditionalParameters"})
    class STORAGE_PROPERTY_QUERY extends Structure {
        public int PropertyId;
        public int QueryType;
        public byte[] AdditionalParameters = new byte[1];
    }

    /** STORAGE_DESCRIPTOR_HEADER { DWORD Version; DWORD Size; } */
    @Structure.FieldOrder({"Version", "Size"})
    class STORAGE_DESCRIPTOR_HEADER extends Structure {
        public int Version;
        public int Size;
    }

    /** STORAGE_DEVICE_DESCRIPTOR, read from the start of a filled buffer; the offsets point into that buffer. */
    @Structure.FieldOrder({"Version", "Size", "DeviceType", "DeviceTypeModifier", "RemovableMedia", "CommandQueueing",
        "VendorIdOffset", "ProductIdOffset", "ProductRevisionOffset", "SerialNumberOffset", "BusType",
        "RawPropertiesLength", "RawDeviceProperties"})
    class STORAGE_DEVICE_DESCRIPTOR extends Structure {
        public int Version;
        public int Size;
        public byte DeviceType;
        public byte DeviceTypeModifier;
        public byte RemovableMedia;
        public byte CommandQueueing;
        public int VendorIdOffset;
        public int ProductIdOffset;
        public int ProductRevisionOffset;
        public int SerialNumberOffset;
        public int BusType; // STORAGE_BUS_TYPE
        public int RawPropertiesLength;
        public byte[] RawDeviceProperties = new byte[1];

        public STORAGE_DEVICE_DESCRIPTOR(Pointer memory) {
            super(memory);
            read();
        }
    }
}
