// Stand-in for the agent's core library: a failure worth a debug report.
package com.renrilin.exception;

import org.slf4j.helpers.MessageFormatter;

public class DebugRuntimeException extends RuntimeException {
	// The message takes {} arguments; a Throwable among the last arguments is also the cause.
	public DebugRuntimeException(String message, Object... args) {
		super(MessageFormatter.basicArrayFormat(message, args), MessageFormatter.getThrowableCandidate(args));
	}
}
