/* Stand-in for the agent's shared plan library: the kinds of plan event (the detection ones). */
package com.renrilin.shareplan.planevent;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public enum PlanEventType {
	DETECTION_DEVICE_APPEARED,
	DETECTION_DEVICE_DISAPPEARED,
	DETECTION_DEVICE_FILE_ACTIVITY,
	DETECTION_DEVICE_SCAN_RESULT,
	DETECTION_PERSONAL_CLOUD_FILE_ACTIVITY,
	DETECTION_PERSONAL_CLOUD_SCAN_RESULT,
	DETECTION_RESTORE_JOB,
	DETECTION_RESTORE_FILE,
	DETECTION_FILE_OPENED,
	DETECTION_RULE_MATCH;

	public static final Set<PlanEventType> ALL_DETECTION = Sets.immutableEnumSet(EnumSet.range(DETECTION_DEVICE_APPEARED, DETECTION_RULE_MATCH));
}
