/* Stand-in declarations for Windows' kernel32.dll: jna-platform's Kernel32 already declares every
   function the Windows device detector calls (CreateFile, DeviceIoControl, CloseHandle, GetLastError,
   GetModuleHandle); this interface only loads it under its own type. Loads only on Windows. */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32_2 extends Kernel32 {
    Kernel32_2 INSTANCE = Native.load("kernel32", Kernel32_2.class, W32APIOptions.DEFAULT_OPTIONS);
}
