/* Stand-in for the agent's key types: a typed long id, equal to another of the same class and value. */
package com.renrilin.keys;

abstract class LongKey {

	private final long value;

	LongKey(long value) {
		this.value = value;
	}

	public long asPrimitive() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((LongKey) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
