// Stand-in for the agent's utility library: the operating systems it tells apart.
package com.renrilin.utils;

public enum Os {
	Windows, Macintosh, Linux, Other;

	public String titleName() { return name(); }
}
