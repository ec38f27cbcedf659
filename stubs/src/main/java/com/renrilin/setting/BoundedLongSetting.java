// Stand-in for the agent's settings library: a number setting with its allowed range.
package com.renrilin.setting;

public class BoundedLongSetting extends SettingDefinition<Long> {
	private final long min;
	private final long max;

	public BoundedLongSetting(String name, long defaultValue, long min, long max) {
		super(name, defaultValue);
		this.min = min;
		this.max = max;
	}
}
