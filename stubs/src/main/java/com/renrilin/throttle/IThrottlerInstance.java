// Stand-in for the agent's throttle library: called often by throttled work.
package com.renrilin.throttle;

import com.renrilin.io.ControlException;

public interface IThrottlerInstance {
	void check() throws ControlException;
}
