// Stand-in for the agent's settings library: a duration setting, kept in milliseconds.
package com.renrilin.setting;

import java.util.concurrent.TimeUnit;

public class TimeSetting extends SettingDefinition<Long> {
	public TimeSetting(String name, TimeUnit unit, long defaultValue) {
		super(name, unit.toMillis(defaultValue));
	}
}
