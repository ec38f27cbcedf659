/*
 * The kinds of file operation an event can record, plus two fixed subsets. Device and
 * personal-cloud events require each attached file to be in ALL_FILE_ACTIVITY; SCAN, RESTORE and
 * RULE_MATCH are in neither subset.
 */
package com.renrilin.detect;

import java.util.EnumSet;

public enum FileEventType {
    CREATE,
    DELETE,
    MODIFY,
    SCAN,
    OPEN,
    DOWNLOAD,
    UPLOAD,
    RESTORE,
    RULE_MATCH;
    public static final EnumSet<FileEventType> ALL_FILE_ACTIVITY;
    public static final EnumSet<FileEventType> ALL_OPEN_FILE_ACTIVITY;

    static {
        ALL_FILE_ACTIVITY = EnumSet.of(FileEventType.CREATE,
                FileEventType.DELETE, FileEventType.MODIFY);
        ALL_OPEN_FILE_ACTIVITY = EnumSet.of(FileEventType.OPEN,
                FileEventType.UPLOAD, FileEventType.DOWNLOAD);
    }
}
