// Stand-in for the agent's utility library: a named worker thread looping doWork() then delay().
package com.renrilin.utils;

public abstract class AWorker {
	private final String name;
	private volatile boolean running;
	private volatile Thread thread;

	protected AWorker(String name) { this.name = name; }

	public synchronized void start(boolean daemon) {
		if (running) return;
		running = true;
		thread = new Thread(this::loop, name);
		thread.setDaemon(daemon);
		thread.start();
	}

	public void stop() { running = false; }

	public boolean isRunning() { return running; }

	public void interrupt() {
		Thread t = thread;
		if (t != null) t.interrupt();
	}

	private void loop() {
		try {
			while (running) {
				try {
					doWork();
					if (running) delay();
				} catch (Throwable e) {
					if (!handleException(e)) running = false;
				}
			}
		} finally {
			finish();
		}
	}

	protected abstract void doWork() throws Throwable;

	protected void delay() throws InterruptedException {}

	// True keeps the worker running, false stops it.
	protected abstract boolean handleException(Throwable e);

	protected void finish() {}
}
