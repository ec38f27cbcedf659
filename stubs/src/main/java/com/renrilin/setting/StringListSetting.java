// Stand-in for the agent's settings library: a delimited list-of-text setting.
package com.renrilin.setting;

import java.util.List;

public class StringListSetting extends SettingDefinition<List<String>> {
	public StringListSetting(String name, String delimiter) {
		this(name, delimiter, List.of());
	}

	public StringListSetting(String name, String delimiter, List<String> defaultValue) {
		super(name, defaultValue);
	}
}
