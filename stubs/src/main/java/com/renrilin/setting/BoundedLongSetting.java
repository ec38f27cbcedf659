// Stand-in for the agent's settings library: a number setting with its allowed range (not enforced here).
package com.renrilin.setting;

public class BoundedLongSetting extends SettingDefinition<Long> {
	public BoundedLongSetting(String name, long defaultValue, long min, long max) {
		super(name, defaultValue);
	}
}
