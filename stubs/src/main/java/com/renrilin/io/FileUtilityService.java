// Stand-in for the agent's io library: file creation and reading, replaceable in tests.
package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtilityService {
	public File newFile(String path) { return new File(path); }

	public String getFileContentsAsString(File file) throws IOException { return Files.readString(file.toPath()); }
}
