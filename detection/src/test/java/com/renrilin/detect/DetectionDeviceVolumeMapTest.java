/*
 * Checks that DetectionDeviceVolumeMap maps a path to the device of the longest volume path
 * containing it. A trailing slash is treated as the same volume, and matching is done only on
 * whole path segments.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DetectionDeviceVolumeMapTest {
	private static DetectionDevice device(String serial) {
		return new DetectionDevice.Builder().busType(BusType.USB).serialNumber(serial).capacity(1).build();
	}

	@Test
	void findsTheDeviceOfTheMostSpecificVolume() {
		DetectionDevice outer = device("outer"), inner = device("inner");
		DetectionDeviceVolumeMap map = new DetectionDeviceVolumeMap();
		map.addVolume(new DetectionVolume("/Volumes", outer));
		DetectionVolume data = new DetectionVolume("/Volumes/Data/", inner);
		assertTrue(map.addVolume(data));
		// The same volume without the trailing slash is a duplicate, so addVolume returns false.
		assertFalse(map.addVolume(new DetectionVolume("/Volumes/Data", inner)));

		assertSame(inner, map.getContainingDevice("/Volumes/Data/dir/f.txt"));
		assertSame(inner, map.getContainingDevice("/Volumes/Data"));
		assertSame(outer, map.getContainingDevice("/Volumes/Data2/x"));
		assertNull(map.getContainingDevice("/home/u/f.txt"));

		map.removeVolume(data);
		// With the inner volume removed, the outer "/Volumes" again covers the path.
		assertSame(outer, map.getContainingDevice("/Volumes/Data/dir/f.txt"));
	}

	@Test
	void aPathThatOnlySharesTheVolumePrefixHasNoDevice() {
		DetectionDeviceVolumeMap map = new DetectionDeviceVolumeMap();
		map.addVolume(new DetectionVolume("/Volumes/Data", device("data")));

		assertNull(map.getContainingDevice("/Volumes/Data2/x"));
		// "/Volumes/Dat" is shorter than the volume path, so it is not inside it.
		assertNull(map.getContainingDevice("/Volumes/Dat"));
	}
}
