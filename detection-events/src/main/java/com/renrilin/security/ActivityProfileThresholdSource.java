package com.renrilin.security;

import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.protos.shared.security.SecurityActivityReportMessage;
import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.setting.BooleanSetting;

/**
 * {@link ActivityProfileThresholdSource} represents the set of valid threshold sources, each tied to
 * the org setting that enables its detection.
 */
public enum ActivityProfileThresholdSource {
    
    /**
     * Removable media devices (e.g. USB drives, external SSDs).
     */
    REMOVABLE_MEDIA("RemovableMedia", SecurityPlanConstants.ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE),
    
    // Cloud syncing/backup services
    DROPBOX(PersonalCloudStorageType.DROPBOX.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    /**
     * Cloud constants use the product name reported by the detector as their source name, so these
     * names must stay in step with PersonalCloudStorageType.
     */
    BOX(PersonalCloudStorageType.BOX.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    BOX_DRIVE(PersonalCloudStorageType.BOX_DRIVE.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    GOOGLE_BACKUP_AND_SYNC(PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    GOOGLE_DRIVE(PersonalCloudStorageType.GOOGLE_DRIVE.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    GOOGLE_FILE_STREAM(PersonalCloudStorageType.GOOGLE_FILE_STREAM.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    ICLOUD(PersonalCloudStorageType.ICLOUD.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    ONEDRIVE(PersonalCloudStorageType.ONEDRIVE.productName(), SecurityPlanConstants.ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE),
    ;

    /**
     * Source names are not unique in general terms; only the enum constant name is used for
     * protobuf conversion.
     */
    private final String sourceName;
    /**
     * Each constant carries the org setting that turns on its kind of detection, so all cloud
     * services share one switch.
     */
    private final BooleanSetting associatedOrgSettingKey;
    
    private ActivityProfileThresholdSource(final String sourceName, final BooleanSetting associatedOrgSettingKey) {
        this.sourceName = sourceName;
        this.associatedOrgSettingKey = associatedOrgSettingKey;
    }
    
    public String sourceName() {
        return sourceName;
    }
    
    public BooleanSetting associatedOrgSettingKey() {
        return associatedOrgSettingKey;
    }
    
    /**
     * Returns the {@link ActivityProfileThresholdSource} that corresponds to the serialized protobuf
     * enum value.
     * 
     * @param thresholdSource the serialized protobuf enum value which has the source type in it
     * 
     * @return the {@link ActivityProfileThresholdSource} which corresponds to the serialized protobuf enum value
     */
    public static ActivityProfileThresholdSource fromProtobuf(SecurityActivityReportMessage.ThresholdSource thresholdSource) {
        // Matches by constant name, so every protobuf ThresholdSource value needs an identically
        // named constant here, or Enum.valueOf throws IllegalArgumentException; a null argument
        // throws NullPointerException.
        return Enum.valueOf(ActivityProfileThresholdSource.class, thresholdSource.name());
    }
    
    /**
     * Converts the specified {@link ActivityProfileThresholdSource} to the representative serialized protobuf enum value.
     * 
     * @param thresholdSource the {@link ActivityProfileThresholdSource} to convert to the serialized protobuf enum value
     * 
     * @return the serialized protobuf enum value which corresponds to the specified {@link ActivityProfileThresholdSource}
     */
    public static SecurityActivityReportMessage.ThresholdSource toProtobuf(ActivityProfileThresholdSource thresholdSource) {
        // Also matches by name, so adding a constant here without the same name in the protobuf
        // enum makes this conversion throw IllegalArgumentException.
        return Enum.valueOf(SecurityActivityReportMessage.ThresholdSource.class, thresholdSource.name());
    }
    
    /**
     * Convenience method for converting this instance to its serialized protobuf enum value.
     * 
     * @return the serialized protobuf enum value which can be considered as equivalent to this instance's type
     */
    public SecurityActivityReportMessage.ThresholdSource toProtobuf() {
        // Same name-based mapping as the static form, applied to this constant.
        return toProtobuf(this);
    }
}
