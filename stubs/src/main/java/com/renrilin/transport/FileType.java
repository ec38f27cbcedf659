/* Stand-in for the agent's transport library: the kind of a file entry. */
package com.renrilin.transport;

public enum FileType {
	FILE, DIRECTORY
}
