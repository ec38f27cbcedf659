/* Stand-in for the agent's key types: the id of a device (computer). */
package com.renrilin.keys;

public final class ComputerGuid extends LongKey {

	private ComputerGuid(long value) {
		super(value);
	}

	public static ComputerGuid of(long value) {
		return new ComputerGuid(value);
	}
}
