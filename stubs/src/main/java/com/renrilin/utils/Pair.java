// Stand-in for the agent's utility library: an immutable pair.
package com.renrilin.utils;

public final class Pair<A, B> {
	private final A first;
	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) { return new Pair<>(first, second); }

	public A getFirst() { return first; }

	public B getSecond() { return second; }
}
