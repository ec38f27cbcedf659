// Stand-in for the agent's utility library: the clock.
package com.renrilin.utils;

public final class Time {
	public static long getNowInMillis() { return System.currentTimeMillis(); }
}
