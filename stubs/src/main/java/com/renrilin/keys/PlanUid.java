/* Stand-in for the agent's key types: the id of a plan. */
package com.renrilin.keys;

public final class PlanUid extends LongKey {

	private PlanUid(long value) {
		super(value);
	}

	public static PlanUid of(long value) {
		return new PlanUid(value);
	}
}
