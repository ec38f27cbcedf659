// Stand-in for the agent's throttle library: work may run for priority percent of each cycle, then sleeps the rest.
package com.renrilin.throttle;

import com.renrilin.io.ControlException;

/**
 * Each instance's check() lets work run for priority percent of every cycleMs, then sleeps out the
 * rest.
 */
public class ThrottlerManager implements IThrottlerManager {
	private final long cycleMs;
	private volatile int priority = 100;

	public ThrottlerManager(long cycleMs) { this.cycleMs = cycleMs; }

	@Override
	public void setPriority(int percent) { priority = percent; }

	@Override
	public IThrottlerInstance getInstance() {
		return new IThrottlerInstance() {
			private long cycleStart = System.currentTimeMillis();

			@Override
			public synchronized void check() throws ControlException {
				long elapsed = System.currentTimeMillis() - cycleStart;
				if (elapsed >= cycleMs) {
					cycleStart += elapsed;
				} else if (elapsed >= cycleMs * priority / 100) {
					try {
						Thread.sleep(cycleMs - elapsed);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new ControlException("Interrupted while throttled", e);
					}
					cycleStart = System.currentTimeMillis();
				}
			}
		};
	}
}
