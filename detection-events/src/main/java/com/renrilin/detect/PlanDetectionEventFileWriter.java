/*
 * Saves a detection event's full JSON, UTF-8 encoded, to a new uniquely named file with the ".pe"
 * extension in a fixed directory. It returns that file, or null when the file cannot be created or
 * written.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PlanDetectionEventFileWriter {

    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventFileWriter.class);

    public static final String PROCESSED_EVENT_FILE_EXTENSION = ".pe";
    private final String processedEventsDirectory;

    public PlanDetectionEventFileWriter(String processedEventsDirectory) {
        Preconditions.checkNotNull(processedEventsDirectory);
        this.processedEventsDirectory = processedEventsDirectory;
    }

    /**
     * Writes the provided detection event to a file and returns the saved file.
     * 
     * @param event the event to write to the file.
     * @return the written file, or null if it could not be written.
     */
    public File write(DetectionEvent event) {
        // Creating the file first reserves a unique name before any content exists.
        File processedFile = generateProcessedFile();
        if (processedFile == null) {
            log.warn("Failed to generate a temporary proccessed file name for event={}", event);
            return null;
        }

        String json = DetectionEventJSONAdapter.toJson(event);
        try {
            // With no options, Files.write creates or truncates the file, so the JSON replaces the
            // empty file's content.
            Files.write(processedFile.toPath(), Utf8.getBytes(json));
        } catch (IOException e) {
            log.warn("Failed to write processed event file ({}): ", processedFile, e);
            return null;
        }
        return processedFile;
    }

    private File generateProcessedFile() {
        try {
            // createTempFile puts a generated unique part between prefix and suffix and creates
            // the empty file; a missing or unwritable directory throws IOException, which becomes
            // null.
            return File.createTempFile("c42_", PROCESSED_EVENT_FILE_EXTENSION, new File(processedEventsDirectory));
        } catch (IOException e) {
            log.warn("Failed to create processed event file ({}): ", processedEventsDirectory, e);
            return null;
        }
    }
}
