/* Stand-in for the agent's native YARA wrapper library: JNA mapping of the shim in stubs/src/main/c over Debian's libyara. */
package com.renrilin.jna.yara;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.nio.IntBuffer;

public interface YaraLibrary extends Library {
	/** Loads libyarashim.so, found through jna.library.path. */
	YaraLibrary INSTANCE = Native.load("yarashim", YaraLibrary.class);

	class YR_COMPILER extends PointerType {
	}

	class YR_RULES extends PointerType {
	}

	class YR_RULE extends PointerType {
		public YR_RULE() {
		}

		public YR_RULE(Pointer p) {
			super(p);
		}
	}

	/** Gets each scan message (1 = rule matching), its data (a YR_RULE for 1) and the caller's string; 0 continues. */
	interface YR_CALLBACK_FUNC extends Callback {
		int apply(int message, Pointer message_data, String filePath);
	}

	/** Called as a scan goes so the caller can slow it down. */
	interface YR_THROTTLE_CALLBACK_FUNC extends Callback {
		void apply();
	}

	int c42_yr_initialize();

	int c42_yr_finalize();

	void c42_yr_finalize_thread();

	YR_COMPILER c42_yr_compiler_create(IntBuffer result);

	/** Returns the number of errors; a file with errors is left out of the compiler. */
	int c42_yr_compiler_add_file(YR_COMPILER compiler, String ruleFilePath, String namespace);

	YR_RULES c42_yr_compiler_get_rules(YR_COMPILER compiler, IntBuffer result);

	void c42_yr_compiler_destroy(YR_COMPILER compiler);

	void c42_yr_rules_destroy(YR_RULES rules);

	int c42_yr_rules_scan_file_throttled(YR_RULES rules, String filePath, int flags, YR_CALLBACK_FUNC callback,
			String userData, int timeout, YR_THROTTLE_CALLBACK_FUNC throttle);

	/** Returns "namespace.identifier". */
	String c42_yr_get_fully_qualified_rule_name(YR_RULE rule);
}
