package com.renrilin.detect;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.nio.file.Path;

public interface IDetectionFileScanner {
	/**
	 * @param contextProvider Gives access to global features and details.
	 * @param dataPath The data path used by the scanner.
	 * @param asyncEventBus Event bus the scanner can use to listen to DetectionEvents.
	 * @param detectionFileFactory Allows the creation of DetectionFile's which are the base DetectionEvent file.
	 * @throws Exception
	 */
	void start(IDetectionContextProvider contextProvider, Path dataPath, EventBus asyncEventBus, IDetectionFileFactory detectionFileFactory) throws Exception;
	void stop() throws Exception;
	/**
	 * Called on the worker thread once per queued file; exceptions are logged by the worker, not
	 * propagated.
	 */
	void scanFile(File file) throws Exception;
}
