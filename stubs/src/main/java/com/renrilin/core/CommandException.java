// Stand-in for the agent's core library: a failed command.
package com.renrilin.core;

import org.slf4j.helpers.MessageFormatter;

public class CommandException extends RuntimeException {
	// The message takes {} arguments; a Throwable among the last arguments is also the cause.
	public CommandException(String message, Object... args) {
		super(MessageFormatter.basicArrayFormat(message, args), MessageFormatter.getThrowableCandidate(args));
	}
}
