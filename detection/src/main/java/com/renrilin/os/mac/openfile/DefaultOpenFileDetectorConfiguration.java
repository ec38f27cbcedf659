/*
 * Supplies a fixed list of directory paths to exclude from open-file detection. It holds seven
 * root-level system directories and three directories under the given user home. Each entry ends
 * with File.separator, so it names a whole directory: "/usr/" does not read as the start of
 * "/usrdata".
 */
package com.renrilin.os.mac.openfile;

import com.renrilin.detect.openfile.IOpenFileDetectorConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultOpenFileDetectorConfiguration implements IOpenFileDetectorConfiguration {

    /**
     * Built once in the constructor and never changed afterwards.
     */
    private List<String> excludedPaths;

    /**
     * userHomePath must be non-null and non-empty, or Preconditions throws
     * IllegalArgumentException before any list is built.
     */
    public DefaultOpenFileDetectorConfiguration(String userHomePath) {
        Preconditions.checkArgument(userHomePath != null, "userHomePath is null");
        Preconditions.checkArgument(userHomePath.length() > 0, "userHomePath has no length");

        excludedPaths = new ArrayList<>();
        excludedPaths.add(File.separator + "Library" + File.separator);
        excludedPaths.add(File.separator + "Applications" + File.separator);
        excludedPaths.add(File.separator + "usr" + File.separator);
        excludedPaths.add(File.separator + "private" + File.separator);
        excludedPaths.add(File.separator + "dev" + File.separator);
        excludedPaths.add(File.separator + "System" + File.separator);
        excludedPaths.add(File.separator + "var" + File.separator);
        // For userHomePath "/Users/a" this adds "/Users/a/Applications/"; the home path is used
        // exactly as given, with a separator appended.
        excludedPaths.add(userHomePath + File.separator + "Applications" + File.separator);
        excludedPaths.add(userHomePath + File.separator + "Library" + File.separator);
        excludedPaths.add(userHomePath + File.separator + ".Trash" + File.separator);

    }

    @Override
    public List<String> getExcludedPaths() {
        // Returns the field itself, not a copy, so changes made by a caller show up in later
        // calls.
        return excludedPaths;
    }
}
