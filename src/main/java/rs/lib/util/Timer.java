/*
 * Reposts a single Runnable on a main-looper Handler. start() first cancels any pending tick and
 * resets the count, so calling start() twice never runs two chains.
 */
package rs.lib.util;

import android.os.Handler;

import rs.lib.RsSystem;
import rs.lib.event.Signal;

/**
 * Dispatches onTick on the main thread every delay, repeatCount times (0 for no end).
 */
public class Timer {
	public final Signal onTick = new Signal();
	private final long delayMs;
	private final int repeatCount;
	private final Handler handler = new Handler(RsSystem.geti().mainThread);
	private int ticks;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			ticks++;
			// The next tick is scheduled before dispatch, so a listener's stop() cancels it; with
			// repeatCount 3, ticks 1 and 2 repost and tick 3 does not.
			if (repeatCount == 0 || ticks < repeatCount) handler.postDelayed(this, delayMs);
			onTick.dispatch(Timer.this);
		}
	};

	public Timer(long delayMs, int repeatCount) {
		this.delayMs = delayMs;
		this.repeatCount = repeatCount;
	}

	public void start() {
		stop();
		ticks = 0;
		handler.postDelayed(tick, delayMs);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
