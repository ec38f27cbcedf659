// Stand-in for the agent's properties library: a true/false property.
package com.renrilin.utils.properties;

public final class BooleanProperty extends BaseProperty<Boolean> {
	private BooleanProperty() {}

	public static BooleanProperty create() { return new BooleanProperty(); }

	@Override
	public Boolean getValue() { return Boolean.parseBoolean(getRawValue().trim()); }
}
