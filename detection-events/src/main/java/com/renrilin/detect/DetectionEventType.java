package com.renrilin.detect;

import com.renrilin.detect.openfile.OpenFileDetectionEvent;
import com.renrilin.protos.shared.security.SecurityActivityReportMessage;
import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.shareplan.planevent.PlanEventType;

/**
 * Enum containing all the sub-classes of {@link DetectionEvent} that we use, together with their
 * plan event type and associated org setting.
 */
public enum DetectionEventType {
	/**
	 * A Device was connected to the system/ matching a certain device profile.
	 */
	DEVICE_APPEARED(DeviceDetectionEvent.class, PlanEventType.DETECTION_DEVICE_APPEARED, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE, true),

	/**
	 * A Device was disconnected from the system / does not match a specific device profile anymore.
	 */
	DEVICE_DISAPPEARED(DeviceDetectionEvent.class, PlanEventType.DETECTION_DEVICE_DISAPPEARED, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE, true),

	/**
	 * A Device FILE activity happened on a device that matched a device profile.
	 */
	DEVICE_FILE_ACTIVITY(DeviceDetectionEvent.class, PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE, true),

	/** Bulk device scan result event **/
	DEVICE_SCAN_RESULT(DeviceScanResultDetectionEvent.class, PlanEventType.DETECTION_DEVICE_SCAN_RESULT, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE, false),

	/**
	 * File activity happened in a personal-cloud-type directory.
	 */
	PERSONAL_CLOUD_FILE_ACTIVITY(PersonalCloudDetectionEvent.class, PlanEventType.DETECTION_PERSONAL_CLOUD_FILE_ACTIVITY, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE, true),

	/**
	 * Scan results, restore, open-file and rule-match events are excluded from security profile
	 * reports.
	 */
	PERSONAL_CLOUD_SCAN_RESULT(PersonalCloudScanResultDetectionEvent.class, PlanEventType.DETECTION_PERSONAL_CLOUD_SCAN_RESULT, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE, false),
	
	/**
	 * A restore job (i.e. a collection of many restore events) happened.
	 */
	RESTORE_JOB(RestoreJobDetectionEvent.class, PlanEventType.DETECTION_RESTORE_JOB, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_RESTORE_DETECTION_ENABLE, false),

	/**
	 * An individual restore operation on a file happened.
	 */
	RESTORE_FILE(RestoreFileDetectionEvent.class, PlanEventType.DETECTION_RESTORE_FILE, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_RESTORE_DETECTION_ENABLE, false),

	/**
	 * A file was opened on a monitored device.
	 */
	FILE_OPENED(OpenFileDetectionEvent.class, PlanEventType.DETECTION_FILE_OPENED, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_OPEN_FILE_DETECTION_ENABLE, false),
	
	/**
	 * A detection event that's triggered when a Yara rule matches a file.
	 */
	RULE_MATCH(RuleMatchDetectionEvent.class, PlanEventType.DETECTION_RULE_MATCH, 
			SecurityPlanConstants.ORG_SECURITYTOOLS_YARA_SCANNER_ENABLE, false);


	private final PlanEventType planEventType;

	private final Class<? extends DetectionEvent> detectionEventClass;

	private final BooleanSetting associatedOrgSettingKey;
	
	private final boolean enabledForSecurityProfileReports;

	/**
	 * Gson deserialization resolves the class by this enum's constant name, so renaming a constant
	 * breaks parsing of stored JSON.
	 */
	DetectionEventType(Class<? extends DetectionEvent> detectionEventClass, PlanEventType planEventType, 
			BooleanSetting associatedOrgSettingKey, boolean enabledForReports) {
		this.detectionEventClass = detectionEventClass;
		this.planEventType = planEventType;
		this.associatedOrgSettingKey = associatedOrgSettingKey;
		this.enabledForSecurityProfileReports = enabledForReports; 
	}

	public PlanEventType getPlanEventType() {
		return planEventType;
	}

	public Class<? extends DetectionEvent> getDetectionEventClass() {
		return detectionEventClass;
	}

	public BooleanSetting getAssociatedOrgSettingKey() {
		return associatedOrgSettingKey;
	}

	public boolean isEnabledForSecurityProfileReports() {
		return enabledForSecurityProfileReports;
	}

	public static DetectionEventType fromProtobuf(SecurityActivityReportMessage.ProtoDetectionEventType eventType) {
		// Relies on the protobuf and Java enums having identical constant names; a name missing on
		// either side throws IllegalArgumentException.
		return Enum.valueOf(DetectionEventType.class, eventType.name());
	}

	/**
	 * Adding a constant here requires a matching protobuf constant, or this conversion throws.
	 */
	public static SecurityActivityReportMessage.ProtoDetectionEventType toProtobuf(DetectionEventType eventType) {
		return Enum.valueOf(SecurityActivityReportMessage.ProtoDetectionEventType.class, eventType.name());
	}

	public SecurityActivityReportMessage.ProtoDetectionEventType toProtobuf() {
		return toProtobuf(this);
	}
}
