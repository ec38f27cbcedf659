// Stand-in for the agent's settings library: a list-of-text setting.
package com.renrilin.setting;

import java.util.List;

public class StringArraySetting extends SettingDefinition<List<String>> {
	public StringArraySetting(String name, List<String> defaultValue) {
		super(name, defaultValue);
	}
}
