/* Stand-in for the agent's key types: the id of a plan event. */
package com.renrilin.keys;

public final class EventUid extends LongKey {

	private EventUid(long value) {
		super(value);
	}

	public static EventUid of(long value) {
		return new EventUid(value);
	}
}
