/* Stand-in for the agent's plan library: takes plan events (and their external payloads) to send for a plan. */
package com.renrilin.plan.planevent;

import com.renrilin.keys.PlanUid;

public interface IPlanEventManager {

	void addEvents(PlanUid planUid, PlanEventPayloadWrapper event);
}
