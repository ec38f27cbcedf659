/*
 * Counts the outcomes of reading raw detection events and of processing them. Each on method bumps
 * one counter, and the getters and totals read them back. Counters start at zero and are never
 * reset.
 */
package com.renrilin.detect;

/**
 * Counters for detection events that were read and processed.
 */
public class DetectionEventProcessingStats {


	private int rawEventReadSucceededCount = 0;
	private int rawEventReadUnsupportedCount = 0;
	private int rawEventReadTempFileCount = 0;
	private int rawEventReadFailedCount = 0;

	private int processingSucceededCount = 0;
	private int processingFailedCount = 0;

	public int getRawEventReadSucceededCount() {
		return rawEventReadSucceededCount;
	}

	public void onRawEventReadSucceeded() {
		rawEventReadSucceededCount++;
	}

	public int getRawEventReadUnsupportedCount() {
		return rawEventReadUnsupportedCount;
	}

	public void onRawEventReadUnsupported() {
		rawEventReadUnsupportedCount++;
	}

	public int getRawEventReadTempFileCount() {
		return rawEventReadTempFileCount;
	}

	public void onRawEventReadTempFile() {
		rawEventReadTempFileCount++;
	}

	public int getRawEventReadFailedCount() {
		return rawEventReadFailedCount;
	}

	public void onRawEventReadFailed() {
		rawEventReadFailedCount++;
	}

	public int getProcessingSucceededCount() {
		return processingSucceededCount;
	}
	
	public void onProcessingSucceeded() {
		processingSucceededCount++;
	}

	public int getProcessingFailedCount() {
		return processingFailedCount;
	}
	
	public void onProcessingFailed() {
		processingFailedCount++;
	}
	
	/**
	 * Temp-file reads are left out of this total: 3 succeeded, 1 unsupported, 2 failed and 4 temp
	 * files give a total of 6.
	 */
	public int getTotalRawEventReadCount() {
		return getRawEventReadFailedCount()
			+ getRawEventReadSucceededCount()
		 	+ getRawEventReadUnsupportedCount();
	}
	
	/**
	 * Sums both processing outcomes and does not depend on the raw read counters.
	 */
	public int getTotalProcessingCount() {
		return getProcessingFailedCount() + getProcessingSucceededCount();
	}

}
