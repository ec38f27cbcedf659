// Stand-in for the agent's index-file library: an unreadable index file was cleared.
package com.renrilin.indexfile;

import java.io.IOException;

public class IndexFileClearedException extends IOException {
	public IndexFileClearedException(String message) { super(message); }
}
