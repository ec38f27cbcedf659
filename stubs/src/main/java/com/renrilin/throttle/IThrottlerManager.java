// Stand-in for the agent's throttle library: hands out throttled instances at a share of each cycle.
package com.renrilin.throttle;

public interface IThrottlerManager {
	void setPriority(int percent);

	IThrottlerInstance getInstance();
}
