/* Stand-in for the agent's shared plan library: why a plan event cannot be fulfilled (this module sets none). */
package com.renrilin.shareplan.planevent;

public enum UnfulfillableReason {
}
