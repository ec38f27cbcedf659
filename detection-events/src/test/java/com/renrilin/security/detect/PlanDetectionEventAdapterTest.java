/*
 * Checks the protobuf adapter for plan detection events by converting an event to a PlanEvent
 * message, serialising it to bytes, parsing them back and converting again. A fully populated
 * event must come back field for field. An event without payloads must come back with null payload
 * fields and an external size of 0. Builders or the adapter must refuse an incomplete or
 * unreadable event.
 */
package com.renrilin.security.detect;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.core.BuilderException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import org.junit.jupiter.api.Test;

import java.util.Date;

class PlanDetectionEventAdapterTest {
	private final PlanDetectionEventAdapter adapter = new PlanDetectionEventAdapter();

	private static PlanDetectionEvent.Builder common(PlanEventType type) {
		return new PlanDetectionEvent.Builder().planUid(PlanUid.of(41L).asPrimitive()).eventUid(EventUid.of(42L).asPrimitive())
				.deviceGuid(ComputerGuid.of(43L).asPrimitive()).userUid("u44").eventTs(new Date(1700000000123L)).eventType(type);
	}

	/**
	 * Goes through toByteArray and parseFrom rather than reusing the message object, so the wire
	 * form is what gets tested.
	 */
	private IPlanDetectionEvent viaBytes(IPlanDetectionEvent event) throws Exception {
		byte[] bytes = adapter.toProto(event).toByteArray();
		return adapter.fromProto(PlanEventStructure.PlanEvent.parseFrom(bytes));
	}

	@Test
	void everyFieldSurvivesProtobufBytes() throws Exception {
		byte[] payload = {9, 8, 7, 6, 5};
		MD5Value md5 = MD5Value.newMD5Value(new byte[16]);
		FileId fileId = FileId.getFileId(PlanUid.of(41L), "/securityEvents/42");
		IPlanDetectionEvent event = common(PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY).encryptionCipherCode(BackupCiphers.CipherCode.AES_256)
				.encryptedInternalPayload(payload).unencryptedInternalPayloadChecksum(md5)
				.externalPayloadId(fileId).externalPayloadNumBytes(1000L).build();

		PlanDetectionEvent back = (PlanDetectionEvent) viaBytes(event);
		assertEquals(41L, back.getPlanUid());
		assertEquals(42L, back.getEventUid());
		assertEquals(43L, back.getDeviceGuid());
		assertEquals("u44", back.getUserUid());
		assertEquals(new Date(1700000000123L), back.getEventTS());
		assertEquals(PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY, back.getEventType());
		assertEquals(BackupCiphers.CipherCode.AES_256, back.getEncryptionCipherCode());
		assertArrayEquals(payload, back.getEncryptedInternalPayload());
		assertEquals(md5, back.getUnencryptedInternalPayloadChecksum());
		assertEquals(fileId, back.getExternalPayloadId());
		assertEquals(1000L, back.getExternalPayloadNumBytes());
		// Item size adds the external payload size to the encrypted payload's length: 1000 + 5 =
		// 1005.
		assertEquals(1005L, back.getItemSizeInBytes());
	}

	@Test
	void eventWithoutPayloadsStaysWithout() throws Exception {
		IPlanDetectionEvent back = viaBytes(common(PlanEventType.DETECTION_DEVICE_APPEARED).build());
		assertEquals(PlanEventType.DETECTION_DEVICE_APPEARED, back.getEventType());
		assertNull(back.getEncryptionCipherCode());
		assertNull(back.getEncryptedInternalPayload());
		assertNull(back.getUnencryptedInternalPayloadChecksum());
		assertNull(back.getExternalPayloadId());
		// With no external payload the size reads 0, not null.
		assertEquals(0L, back.getExternalPayloadNumBytes());
	}

	@Test
	void incompleteEventsAreRefused() throws Exception {
		// a payload without its checksum, an external id without its size, an unreadable detection payload
		assertThrows(BuilderException.class, () -> common(PlanEventType.DETECTION_RULE_MATCH)
				.encryptionCipherCode(BackupCiphers.CipherCode.AES_128).encryptedInternalPayload(new byte[1]).build());
		assertThrows(BuilderException.class, () -> common(PlanEventType.DETECTION_RULE_MATCH)
				.externalPayloadId(new FileId(new byte[32])).build());
		// Starting from a valid message leaves the one-byte payload as the only broken part, so
		// the failure comes from parsing it. The exception is protobuf's own, not a
		// BuilderException.
		PlanEventStructure.PlanEvent garbled = adapter.toProto(common(PlanEventType.DETECTION_RULE_MATCH).build()).toBuilder()
				.setEventPayload(ByteString.copyFrom(new byte[] {(byte) 0xff})).build();
		assertThrows(InvalidProtocolBufferException.class, () -> adapter.fromProto(garbled));
	}
}
