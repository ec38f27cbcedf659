// Stand-in for the agent's settings library: a true/false setting.
package com.renrilin.setting;

public class BooleanSetting extends SettingDefinition<Boolean> {
	public BooleanSetting(String name, boolean defaultValue) {
		super(name, defaultValue);
	}
}
