// Stand-in for the agent's io library: work told to stop while it waits.
package com.renrilin.io;

public class ControlException extends Exception {
	public ControlException(String message, Throwable cause) {
		super(message, cause);
	}
}
