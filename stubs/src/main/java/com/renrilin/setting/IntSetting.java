// Stand-in for the agent's settings library: a whole-number setting.
package com.renrilin.setting;

public class IntSetting extends SettingDefinition<Integer> {
	public IntSetting(String name, int defaultValue) {
		super(name, defaultValue);
	}
}
