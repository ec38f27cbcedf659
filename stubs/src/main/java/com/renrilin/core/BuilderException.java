// Stand-in for the agent's core library: a builder given an invalid state.
package com.renrilin.core;

import org.slf4j.helpers.MessageFormatter;

public class BuilderException extends Exception {
	// The message takes {} arguments; a Throwable among the last arguments is also the cause.
	public BuilderException(String message, Object... args) {
		super(MessageFormatter.basicArrayFormat(message, args), MessageFormatter.getThrowableCandidate(args));
	}
}
