/* Stand-in for the agent's shared plan library: a plan event that the server side fulfils later. */
package com.renrilin.shareplan;

import com.renrilin.shareplan.planevent.IPlanEvent;

public interface IPlanFulfillableEvent extends IPlanEvent {
}
