/* Stand-in for the macOS CoreFoundation framework: the CFString and CFRelease calls the disk
 * detector makes, in plain Java. */
package com.renrilin.jna.mac;

import com.sun.jna.Pointer;

public class CoreFoundationLibrary {
    public static final CoreFoundationLibrary INSTANCE = new CoreFoundationLibrary();

    public static class CFStringRef {
        private final String value;

        private CFStringRef(String value) {
            this.value = value;
        }

        public static CFStringRef CFSTR(String value) {
            return new CFStringRef(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private CoreFoundationLibrary() {
    }

    /**
     * Never null here, unlike CoreFoundation's, which may return NULL.
     */
    public String CFStringGetCharactersPtr(CFStringRef string) {
        return string.value;
    }

    /** The only CF objects the stand-ins hand out are DiskArbitration sessions. */
    public void CFRelease(Pointer pointer) {
        DiskArbitrationLibrary.INSTANCE.release(pointer);
    }
}
