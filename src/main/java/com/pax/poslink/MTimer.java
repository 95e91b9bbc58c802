/*
 * Counts 100 ms ticks on a background Timer thread from construction until purgeAndCancel. A count
 * of 30 means about 3 s, and setTick(0) restarts the measurement.
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {
	Timer timer = null;
	private static final int TimerInterval = 100;
	private TickTask tickTask = null;
	static class TickTask extends TimerTask {
		private int ticks = 0;
		public TickTask() {
			ticks = 0;
		}
		
		public int getTicks() {
			return this.ticks;
		}
		
		@Override
		public void run() {
			ticks++;
		}
	}
	public MTimer() {
		timer = new Timer();
		tickTask = new TickTask();
		// A delay of 0 makes the first run immediate, so the count reaches 1 almost at once.
		timer.schedule(tickTask, 0, TimerInterval);
	}
	
	public int getTick() {
		return this.tickTask.getTicks();
	}
	
	public void setTick(int ticks) {
		this.tickTask.ticks = ticks;
	}
	
	public void purgeAndCancel() {
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}
}
