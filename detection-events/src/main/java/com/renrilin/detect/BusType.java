package com.renrilin.detect;

/** The bus a detected device is attached by. */
public enum BusType {
    /**
     * DetectionDevice.equals compares these constants with ==, and DetectionDevice.validate()
     * rejects a null bus type.
     */
    USB,
    PCI,
    SATA,
    THUNDERBOLT,
    FIREWIRE,
    SCSI,
    SD,
    UNKNOWN
}
