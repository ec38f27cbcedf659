// Stand-in for the agent's settings library: a text setting.
package com.renrilin.setting;

public class StringSetting extends SettingDefinition<String> {
	public StringSetting(String name) {
		super(name, "");
	}
}
