/*
 * Version constants that Gson @Since annotations compare against when serializing events.
 */
package com.renrilin.detect;

public class DetectionEventVersions {
	public static final double V_1_0 = 1.0;
	public static final double V_1_1 = 1.1;
	public static final double V_1_2 = 1.2;
}
