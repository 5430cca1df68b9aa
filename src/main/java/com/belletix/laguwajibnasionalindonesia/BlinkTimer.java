/*
 * Repeats a task on the looper of the thread that created the timer, first 500 ms after start()
 * and then every 500 ms until stop().
 */
package com.belletix.laguwajibnasionalindonesia;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Checked so a tick already running after stop() posts no further tick.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		// Repeated start() calls do not begin a second loop.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
