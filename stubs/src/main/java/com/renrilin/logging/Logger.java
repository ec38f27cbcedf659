// Stand-in for the agent's logging library: hands on to slf4j.
package com.renrilin.logging;

import java.util.Arrays;

public class Logger {
	private final org.slf4j.Logger log;
	private final String prefix;

	Logger(org.slf4j.Logger log, String prefix) {
		this.log = log;
		this.prefix = prefix == null ? "" : prefix;
	}

	public boolean isTraceEnabled() { return log.isTraceEnabled(); }
	public void trace(String msg, Object... args) { log.trace(prefix + msg, args); }
	public void debug(String msg, Object... args) { log.debug(prefix + msg, args); }
	public void info(String msg, Object... args) { log.info(prefix + msg, args); }
	public void warn(String msg, Object... args) { log.warn(prefix + msg, args); }
	public void error(String msg, Object... args) { log.error(prefix + msg, args); }

	// The stack trace only at debug level; otherwise the throwable's text ends the message.
	public void warnWithDebugStack(String msg, Throwable t, Object... args) {
		log.warn(prefix + msg + suffix(), withThrowable(args, t));
	}

	public void infoWithDebugStack(String msg, Throwable t, Object... args) {
		log.info(prefix + msg + suffix(), withThrowable(args, t));
	}

	private String suffix() { return log.isDebugEnabled() ? "" : " {}"; }

	private Object[] withThrowable(Object[] args, Throwable t) {
		Object[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = log.isDebugEnabled() ? t : String.valueOf(t);
		return all;
	}
}
