/* Stand-in for the agent's native YARA wrapper library: the error its callers throw. */
package com.renrilin.jna.yara;

public class YaraException extends Exception {
	public YaraException(String message) {
		super(message);
	}
}
