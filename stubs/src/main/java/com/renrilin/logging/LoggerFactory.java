// Stand-in for the agent's logging library: hands on to slf4j.
package com.renrilin.logging;

public final class LoggerFactory {
	public static Logger getLogger(Class<?> clazz) { return getLogger(clazz, ""); }

	public static Logger getLogger(Class<?> clazz, String prefix) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz), prefix);
	}
}
