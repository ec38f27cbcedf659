// Stand-in for the agent's utility library: collection helpers.
package com.renrilin.utils;

import java.util.Collection;

public final class LangUtils {
	public static boolean hasElements(Collection<?> c) { return c != null && !c.isEmpty(); }
}
