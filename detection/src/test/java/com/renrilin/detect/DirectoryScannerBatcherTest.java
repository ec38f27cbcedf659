/*
 * Checks that the batcher asks the handler for a size estimate every second file and cuts a batch
 * once an estimate reaches 500. Counting then starts again for the next batch, and the files left
 * over wait for flushFinalBatch.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryScannerBatcherTest {
	@TempDir Path root;

	@Test
	void batchIsCutWhenTheEstimateOfTheWholeListReachesTheMax() {
		List<Integer> batchSizes = new ArrayList<>();
		List<Integer> estimatedSizes = new ArrayList<>();
		// Estimates are 100 per file. The handler records the list length at each estimate and the
		// length of each batch it receives.
		IDirectoryScannerBatchHandler handler = new IDirectoryScannerBatchHandler() {
			public float getEstimatedSize(List<DetectionFile> batch) {
				estimatedSizes.add(batch.size());
				return batch.size() * 100f;
			}

			public void processBatch(List<DetectionFile> batch) {
				batchSizes.add(batch.size());
			}
		};
		// Estimated every 2nd file; 600 at the 6th file is the first estimate reaching 500.
		DirectoryScannerBatcher batcher = new DirectoryScannerBatcher(handler, new CloudStorageScanWorkerTest.FileFactory(), 2, 500);
		// Thirteen files give batches at the 6th and 12th (estimates 200, 400, 600 each time). The
		// 13th starts a third batch of one, which is never estimated because the interval is two.
		for (int i = 0; i < 13; i++) {
			batcher.addFile(root);
		}
		assertEquals(List.of(6, 6), batchSizes);
		assertEquals(List.of(2, 4, 6, 2, 4, 6), estimatedSizes);

		// The leftover file is delivered although its batch never reached 500.
		batcher.flushFinalBatch();
		assertEquals(List.of(6, 6, 1), batchSizes);
	}
}
