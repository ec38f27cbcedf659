/* Stand-in for the agent's plan library: a plan's archive spec cannot be read. */
package com.renrilin.plan;

public class InvalidPlanArchiveSpecException extends Exception {

	public InvalidPlanArchiveSpecException(String message) {
		super(message);
	}
}
