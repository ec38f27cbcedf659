// Stand-in for the agent's settings library: a named setting with its default value.
package com.renrilin.setting;

public abstract class SettingDefinition<T> {
	private final String name;
	protected final T defaultValue;

	protected SettingDefinition(String name, T defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() { return name; }

	@Override
	public String toString() { return name; }
}
