/*
 * Supplies a list of excluded paths as strings.
 */
package com.renrilin.detect.openfile;

import java.util.List;

public interface IOpenFileDetectorConfiguration {

    List<String> getExcludedPaths();
}
