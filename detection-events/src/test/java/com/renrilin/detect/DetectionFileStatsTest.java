/*
 * Checks that DetectionFileStats keeps fourteen separate counters, each summing what chained add
 * calls give it. A counter never added to reads null rather than 0, and the counters take part in
 * equals and hashCode.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DetectionFileStatsTest {

	@Test
	void eachTotalRunsOnItsOwn() {
		DetectionFileStats stats = new DetectionFileStats();
		assertNull(stats.getTotalNum());
		assertNull(stats.getOpenedBytes());
		// Two passes add each value twice, so each getter returns double its input, e.g. 3 twice
		// gives 6. Opened bytes grow by 14 then 28 to reach 42, and a negative add subtracts,
		// leaving 40.
		for (int i = 1; i <= 2; i++) {
			stats.addTotalNum(1).addTotalBytes(2).addAddedNum(3).addAddedBytes(4).addModifiedNum(5).addModifiedBytes(6)
					.addDeletedNum(7).addDeletedBytes(8).addDownloadedNum(9).addDownloadedBytes(10).addUploadedNum(11)
					.addUploadedBytes(12).addOpenedNum(13).addOpenedBytes(14L * i);
		}
		assertEquals(2, stats.getTotalNum());
		assertEquals(4L, stats.getTotalBytes());
		assertEquals(6, stats.getAddedNum());
		assertEquals(8L, stats.getAddedBytes());
		assertEquals(10, stats.getModifiedNum());
		assertEquals(12L, stats.getModifiedBytes());
		assertEquals(14, stats.getDeletedNum());
		assertEquals(16L, stats.getDeletedBytes());
		assertEquals(18, stats.getDownloadedNum());
		assertEquals(20L, stats.getDownloadedBytes());
		assertEquals(22, stats.getUploadedNum());
		assertEquals(24L, stats.getUploadedBytes());
		assertEquals(26, stats.getOpenedNum());
		assertEquals(42L, stats.getOpenedBytes());
		assertEquals(40L, stats.addOpenedBytes(-2).getOpenedBytes());
	}

	@Test
	void neverCountedDiffersFromZero() {
		// Adding zero moves a counter from null to 0, and equality sees that difference. Two adds
		// summing to 5 equal one add of 5, while the same amount in another counter is unequal.
		DetectionFileStats zero = new DetectionFileStats().addDeletedNum(0);
		assertEquals(0, zero.getDeletedNum());
		assertNotEquals(new DetectionFileStats(), zero);
		assertEquals(new DetectionFileStats().addDeletedNum(2).addDeletedNum(3), new DetectionFileStats().addDeletedNum(5));
		assertEquals(new DetectionFileStats().addDeletedNum(5).hashCode(), new DetectionFileStats().addDeletedNum(5).hashCode());
		assertNotEquals(new DetectionFileStats().addDeletedNum(5), new DetectionFileStats().addAddedNum(5));
	}
}
