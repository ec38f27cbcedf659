// Stand-in for the agent's properties library: a text property.
package com.renrilin.utils.properties;

public final class StringProperty extends BaseProperty<String> {
	private StringProperty() {}

	public static StringProperty create() { return new StringProperty(); }

	@Override
	public String getValue() { return getRawValue(); }
}
