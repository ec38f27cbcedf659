// Stand-in for the agent's settings library: a setting value that fails validation.
package com.renrilin.setting;

public class SettingsValidationException extends Exception {
	public SettingsValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
