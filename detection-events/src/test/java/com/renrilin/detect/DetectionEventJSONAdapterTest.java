/*
 * Builds one sample of every detection event kind, with fully populated files and device, and
 * drives them through the JSON adapter. It checks full round trips, the internal JSON form that
 * leaves out files, and reading of file fields gated by version. It also checks that malformed
 * JSON is rejected, as are events that break their builders' rules. The helpers file, device and
 * common fill every field, so equality after a round trip compares real values. allEvents is
 * shared by the round-trip and version tests, and the version test picks its event by list
 * position.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.detect.openfile.OpenFile;
import com.renrilin.detect.openfile.OpenFileDetectionEvent;
import com.renrilin.transport.FileType;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

class DetectionEventJSONAdapterTest {
	private static final String MD5 = "0123456789abcdef0123456789abcdef";

	/**
	 * Sets every file field, including those read only by newer versions, so the version test can
	 * see which ones are dropped; the distinct timestamps 500, 1000, 2000 and 3000 make a swapped
	 * field fail equality.
	 */
	static DetectionFile file(FileEventType type, String path) {
		return new DetectionFile.Builder().fullPath(path).fileEventType(type).fileType(FileType.FILE).length(42)
				.lastModified(1000L).md5(MD5).mimeType("text/plain").detectionTimestamp(2000L)
				.restoreSuccessful(true).setSha256("ab12").setMimeTypeByExtension("text/plain")
				.setMimeTypeByBytes("text/x-c").setContentChangeTimestamp(3000L).setCreateTimestamp(500L)
				.setFileOwnerUsername("alice").build();
	}

	static DetectionDevice device() {
		return new DetectionDevice.Builder().busType(BusType.USB).serialNumber("SN1").capacity(1L << 34)
				.deviceName("Stick").vendorName("Acme").build();
	}

	/**
	 * Generic over the builder's own type B, so the returned builder keeps its concrete class and
	 * the caller can go on chaining event-specific setters after the shared timestamp, device,
	 * user and address fields.
	 */
	static <B extends DetectionEvent.Builder<B, ?>> B common(B b) {
		return b.timestamp(1700000000000L).deviceGuid(77L).userUid("u1").address("10.0.0.2").remoteAddress("1.2.3.4");
	}

	/**
	 * Returns ten events in a fixed order, and the version test reads index 6 as the restore-file
	 * event, so inserting an event before it changes what that test reads. Each file's event type
	 * suits its event kind: CREATE and DELETE for device activity, SCAN for scan results, RESTORE
	 * for restore files. invalidEventsAreRefused shows the builders reject mismatches.
	 */
	static List<DetectionEvent> allEvents() {
		CloudStorageProvider drive = new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_DRIVE, "/home/a/Google Drive");
		OpenFile open = new OpenFile.Builder().fileEventType(FileEventType.UPLOAD).filePath("/tmp/a.doc")
				.processName("chrome").username("alice").timestamp(1700000000000L).build();
		return List.of(
				common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_APPEARED).detectionDevice(device()).build(),
				common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_DISAPPEARED).detectionDevice(device()).build(),
				common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_FILE_ACTIVITY).detectionDevice(device())
						.addFile(file(FileEventType.CREATE, "/Volumes/S/a.txt")).addFile(file(FileEventType.DELETE, "/Volumes/S/b.txt")).build(),
				common(new PersonalCloudDetectionEvent.Builder()).storageProvider(drive).addFile(file(FileEventType.MODIFY, "/home/a/Google Drive/x")).build(),
				common(new OpenFileDetectionEvent.Builder(open))
						.addFile(file(open.getFileEventType(), open.getFilePath())).build(),
				common(new RuleMatchDetectionEvent.Builder()).matchingRuleName("ns.EvilRule").addFile(file(FileEventType.RULE_MATCH, "/bin/x")).build(),
				common(new RestoreFileDetectionEvent.Builder()).restoreId("r9").addFile(file(FileEventType.RESTORE, "/r/a")).build(),
				common(new RestoreJobDetectionEvent.Builder()).restoreId("r9").build(),
				common(new DeviceScanResultDetectionEvent.Builder()).detectionDevice(device()).addFile(file(FileEventType.SCAN, "/Volumes/S/c")).build(),
				common(new PersonalCloudScanResultDetectionEvent.Builder()).storageProvider(drive).addFile(file(FileEventType.SCAN, "/home/a/Google Drive/y")).build());
	}

	@Test
	void everyEventTypeRoundTripsAndInternalJsonDropsFiles() {
		// Collects the kinds produced so the final assertion proves allEvents covers every
		// DetectionEventType; adding an enum constant without a sample event fails here.
		Set<DetectionEventType> seen = EnumSet.noneOf(DetectionEventType.class);
		for (DetectionEvent event : allEvents()) {
			seen.add(event.getEventType());
			assertEquals(DetectionEventVersions.V_1_2, event.getVersion());
			DetectionEvent back = DetectionEventJSONAdapter.fromJson(DetectionEventJSONAdapter.toJson(event), true);
			assertEquals(event, back, event.getEventType().name());
			assertEquals(event.getClass(), back.getClass());
			// newEvent given the same file list must rebuild an equal event; given null, further
			// down, it must give the file-less form that the internal JSON parses back to.
			assertEquals(event, event.newEvent(event.getFiles()), "newEvent copies " + event.getEventType());

			// Parsed with JsonParser rather than fromJson so the raw members can be inspected, for
			// example that the files key is absent altogether.
			JsonObject internal = JsonParser.parseString(DetectionEventJSONAdapter.toJsonInternal(event)).getAsJsonObject();
			assertFalse(internal.has("files"));
			assertEquals("u1", internal.get("userUid").getAsString());
			assertEquals(event.getEventType().name(), internal.get("eventType").getAsString());
			// With false as the second argument, the file-less JSON parses to an event whose files
			// are null; it is compared by toString against newEvent(null).
			DetectionEvent noFiles = DetectionEventJSONAdapter.fromJson(internal.toString(), false);
			assertNull(noFiles.getFiles());
			assertEquals(event.newEvent(null).toString(), noFiles.toString());
		}
		assertEquals(EnumSet.allOf(DetectionEventType.class), seen);
	}

	@Test
	void olderVersionsReadOnlyTheirFileFields() {
		DetectionEvent event = allEvents().get(6); // RESTORE_FILE: its file fields are all 1.0
		JsonObject json = JsonParser.parseString(DetectionEventJSONAdapter.toJson(event)).getAsJsonObject();

		// Changing only the version member makes the same JSON read as 1.0: path, hash and restore
		// flag survive, while SHA-256, both MIME fields, the content-change and create timestamps
		// and the owner come back null.
		json.addProperty("version", 1.0);
		DetectionFile v10 = DetectionEventJSONAdapter.fromJson(json.toString(), true).getFile();
		assertEquals("/r/a", v10.getFullPath());
		assertEquals(MD5, v10.getMD5Hash());
		assertEquals(Boolean.TRUE, v10.isRestoreSuccessful());
		assertNull(v10.getSha256());
		assertNull(v10.getMimeTypeByExtension());
		assertNull(v10.getMimeTypeByBytes());
		assertNull(v10.getContentChangeTimestamp());
		assertNull(v10.getCreateTimestamp());
		assertNull(v10.getFileOwnerUsername());

		// At 1.1 the SHA-256 and the MIME type by bytes are read, but the create timestamp and
		// owner still are not; since the 1.2 round trip keeps them, they belong to 1.2.
		json.addProperty("version", 1.1);
		DetectionFile v11 = DetectionEventJSONAdapter.fromJson(json.toString(), true).getFile();
		assertEquals("ab12", v11.getSha256());
		assertEquals("text/x-c", v11.getMimeTypeByBytes());
		assertNull(v11.getCreateTimestamp());
		assertNull(v11.getFileOwnerUsername());
	}

	@Test
	void invalidJsonIsRefused() {
		// Covers a non-object root, broken syntax, an empty object, a non-numeric version, a
		// missing event type, a lower-case type name, a non-numeric timestamp and a well-formed
		// event missing required fields. Each must surface as IllegalArgumentException or a
		// subclass of it.
		String[] bad = {"[1]", "{not json", "{}",
				"{\"version\":[1.2],\"eventType\":\"RULE_MATCH\"}",
				"{\"version\":1.2}",
				"{\"version\":1.2,\"eventType\":\"rule_match\"}",
				"{\"version\":1.2,\"eventType\":\"RULE_MATCH\",\"timestamp\":\"soon\"}",
				// valid shape, but the event lacks userUid and ruleName
				"{\"version\":1.2,\"eventType\":\"RULE_MATCH\",\"timestamp\":1,\"deviceGuid\":2}"};
		for (String json : bad) {
			assertThrows(IllegalArgumentException.class, () -> DetectionEventJSONAdapter.fromJson(json, true), json);
		}
		// Null is refused the same way on both the reading and the writing side.
		assertThrows(IllegalArgumentException.class, () -> DetectionEventJSONAdapter.fromJson(null, true));
		assertThrows(IllegalArgumentException.class, () -> DetectionEventJSONAdapter.toJson(null));
	}

	@Test
	void invalidEventsAreRefused() {
		// Each lambda below must be rejected: missing user or restore id, files on a file-less
		// kind, and a device builder given a non-device type or no device. Others use a file type
		// that does not fit the kind, such as SCAN in live cloud activity or CREATE in a restore.
		// Also rejected are a scan result without a provider, open-file cases typed CREATE, and a
		// RESTORE file built with fewer fields than the sample file.
		DetectionFile create = file(FileEventType.CREATE, "/a");
		CloudStorageProvider box = new CloudStorageProvider(PersonalCloudStorageType.BOX, "/b");
		Runnable[] bad = {
				() -> new RestoreJobDetectionEvent.Builder().timestamp(1).deviceGuid(2).restoreId("r").build(), // no userUid
				() -> common(new RestoreJobDetectionEvent.Builder()).build(), // no restoreId
				() -> common(new RestoreJobDetectionEvent.Builder()).restoreId("r").addFile(file(FileEventType.RESTORE, "/a")).build(),
				() -> common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_APPEARED).detectionDevice(device()).addFile(create).build(),
				() -> common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.RULE_MATCH).detectionDevice(device()).build(),
				() -> common(new DeviceDetectionEvent.Builder()).eventType(DetectionEventType.DEVICE_APPEARED).build(),
				() -> common(new PersonalCloudDetectionEvent.Builder()).storageProvider(box).addFile(file(FileEventType.SCAN, "/b/x")).build(),
				() -> common(new RuleMatchDetectionEvent.Builder()).matchingRuleName("r").addFile(create).build(),
				() -> common(new RestoreFileDetectionEvent.Builder()).restoreId("r").addFile(create).build(),
				() -> common(new DeviceScanResultDetectionEvent.Builder()).detectionDevice(device()).addFile(create).build(),
				() -> common(new PersonalCloudScanResultDetectionEvent.Builder()).addFile(file(FileEventType.SCAN, "/b/x")).build(),
				() -> common(new OpenFileDetectionEvent.Builder()).processName("p").username("u").addFile(create).build(),
				() -> new OpenFile.Builder().fileEventType(FileEventType.CREATE).filePath("/a").processName("p").username("u").timestamp(1L).build(),
				() -> new DetectionFile.Builder().fullPath("/a").fileEventType(FileEventType.RESTORE).fileType(FileType.FILE)
						.length(1).md5("abc").restoreSuccessful(true).detectionTimestamp(1).build()};
		// An indexed loop, so a failure message names the case number, the only way to tell the
		// anonymous lambdas apart.
		for (int i = 0; i < bad.length; i++) {
			assertThrows(IllegalArgumentException.class, bad[i]::run, "case " + i);
		}
	}
}
