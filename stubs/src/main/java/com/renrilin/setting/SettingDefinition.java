// Stand-in for the agent's settings library: a named setting with its default value.
package com.renrilin.setting;

public abstract class SettingDefinition<T> {
	private final String name;

	// No caller reads a setting's default, so it is not kept.
	protected SettingDefinition(String name, T defaultValue) {
		this.name = name;
	}

	public String getName() { return name; }

	@Override
	public String toString() { return name; }
}
