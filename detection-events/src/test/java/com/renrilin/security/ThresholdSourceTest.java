/*
 * Checks which activity-profile threshold sources a detection event matches, and that both enum
 * pairs convert to and from protobuf with matching names. It also checks that settings constants
 * load. matchesAny tells whether an event belongs to any source in the given collection. Device
 * events match only removable media, cloud events only the source named like their storage type,
 * and a restore job none, with an empty collection matching nothing.
 */
package com.renrilin.security;

import static com.renrilin.security.ActivityProfileThresholdSource.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.detect.BusType;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DeviceDetectionEvent;
import com.renrilin.detect.PersonalCloudDetectionEvent;
import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.detect.RestoreJobDetectionEvent;
import com.renrilin.forensics.FileForensicsConstants;
import com.renrilin.protos.shared.security.SecurityActivityReportMessage.ProtoDetectionEventType;
import com.renrilin.protos.shared.security.SecurityActivityReportMessage.ThresholdSource;
import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.setting.SettingDefinition;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ThresholdSourceTest {

	/**
	 * Fills only timestamp, device guid and user uid, enough for the events built here.
	 */
	private static <B extends DetectionEvent.Builder<B, ?>> B common(B b) {
		return b.timestamp(1L).deviceGuid(2L).userUid("u");
	}

	private static PersonalCloudDetectionEvent cloud(PersonalCloudStorageType type) {
		return common(new PersonalCloudDetectionEvent.Builder()).storageProvider(new CloudStorageProvider(type, "/c")).build();
	}

	@Test
	void deviceEventsMatchOnlyRemovableMedia() {
		// A USB device appearing matches as soon as removable media is in the collection, and no
		// other source.
		DeviceDetectionEvent device = common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_APPEARED)
				.detectionDevice(new DetectionDevice.Builder().busType(BusType.USB).build()).build();
		assertTrue(device.matchesAny(List.of(DROPBOX, REMOVABLE_MEDIA)));
		assertFalse(device.matchesAny(EnumSet.complementOf(EnumSet.of(REMOVABLE_MEDIA))));
		assertFalse(device.matchesAny(List.of()));
		DetectionEvent restore = common(new RestoreJobDetectionEvent.Builder()).restoreId("r").build();
		assertFalse(restore.matchesAny(EnumSet.allOf(ActivityProfileThresholdSource.class)));
	}

	@Test
	void cloudEventsMatchTheirOwnProductOnly() {
		for (PersonalCloudStorageType type : PersonalCloudStorageType.values()) {
			// Needs each storage type to have a threshold source of the same name; valueOf throws
			// IllegalArgumentException for a storage type added without one.
			ActivityProfileThresholdSource own = ActivityProfileThresholdSource.valueOf(type.name());
			PersonalCloudDetectionEvent event = cloud(type);
			assertTrue(event.matchesAny(List.of(REMOVABLE_MEDIA, own)), type.name());
			// The complement of its own source holds every other product plus removable media, and
			// none of them may match.
			assertFalse(event.matchesAny(EnumSet.complementOf(EnumSet.of(own))), type.name());
		}
		assertFalse(cloud(PersonalCloudStorageType.DROPBOX).matchesAny(List.of()));
	}

	@Test
	void enumsConvertToAndFromProtobuf() {
		// Mapping from both sides proves each pair maps one to one: every Java constant has a
		// proto constant of the same name, and each proto constant maps back to itself.
		for (DetectionEventType type : DetectionEventType.values()) {
			assertEquals(type.name(), type.toProtobuf().name());
			assertEquals(type, DetectionEventType.fromProtobuf(DetectionEventType.toProtobuf(type)));
		}
		for (ProtoDetectionEventType proto : ProtoDetectionEventType.values()) {
			assertEquals(proto, DetectionEventType.fromProtobuf(proto).toProtobuf());
		}
		for (ActivityProfileThresholdSource source : ActivityProfileThresholdSource.values()) {
			assertEquals(source.name(), source.toProtobuf().name());
			assertEquals(source, ActivityProfileThresholdSource.fromProtobuf(ActivityProfileThresholdSource.toProtobuf(source)));
		}
		for (ThresholdSource proto : ThresholdSource.values()) {
			assertEquals(proto, ActivityProfileThresholdSource.fromProtobuf(proto).toProtobuf());
		}
	}

	@Test
	void settingsConstantsLoad() {
		// Every event type must give an org setting key and a plan event type, and every threshold
		// source an org setting key.
		for (DetectionEventType type : DetectionEventType.values()) {
			assertNotNull(type.getAssociatedOrgSettingKey(), type.name());
			assertNotNull(type.getPlanEventType(), type.name());
		}
		for (ActivityProfileThresholdSource source : ActivityProfileThresholdSource.values()) {
			assertNotNull(source.associatedOrgSettingKey(), source.name());
		}
		// The binary whitelist set must be exactly these two keys. The forensics settings must
		// have 15 distinct names, so a duplicate name or an added setting changes the count.
		assertEquals(Set.of("org_securityTools_win_binary_whitelist", "org_securityTools_mac_binary_whitelist"),
				SecurityPlanConstants.BINARY_WHITELIST_SETTINGS);
		Set<String> names = FileForensicsConstants.ALL_SETTINGS.stream().map(SettingDefinition::getName).collect(Collectors.toSet());
		assertEquals(15, names.size());
	}
}
