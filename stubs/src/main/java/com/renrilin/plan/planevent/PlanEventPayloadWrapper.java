/* Stand-in for the agent's plan library: a plan event with its external payload, if it has one. */
package com.renrilin.plan.planevent;

import com.renrilin.shareplan.planevent.IPlanEvent;

import java.util.Optional;

public class PlanEventPayloadWrapper {

	private final IPlanEvent event;
	private final Optional<PlanEventExternalPayloadInfo> externalPayloadInfo;

	public PlanEventPayloadWrapper(IPlanEvent event, Optional<PlanEventExternalPayloadInfo> externalPayloadInfo) {
		this.event = event;
		this.externalPayloadInfo = externalPayloadInfo;
	}

	public IPlanEvent getEvent() {
		return event;
	}

	public Optional<PlanEventExternalPayloadInfo> getExternalPayloadInfo() {
		return externalPayloadInfo;
	}
}
