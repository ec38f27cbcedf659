/* Stand-in declarations for Windows' dbt.h: jna-platform's DBT already declares what the detector
   window uses (DEV_BROADCAST_HANDLE with dbch_handle, dbch_hdevnotify and dbch_eventguid), so this
   interface only names it for the callers. */
package com.renrilin.jna.platform.win32;

import com.sun.jna.platform.win32.DBT;

public interface DBT2 extends DBT {
}
