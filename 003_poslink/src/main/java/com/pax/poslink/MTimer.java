/*
 * Counts 100 ms ticks on a background Timer that starts at once in the constructor. getTick()
 * times 100 gives roughly the elapsed milliseconds, e.g. 30 ticks is about 3 s since the last
 * setTick(0).
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {
	
	Timer timer = null;
	
	public MTimer()
	{
		timer = new Timer();
		m_task = new tick();
		timer.schedule(m_task, 0, 100);//100ms
	}
	
	public int getTick()
	{
		return m_task.getTicks();
	}
	
	public void setTick(int ticks)
	{
		m_task.m_tick = ticks;
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so after this call the object stops counting
	 * for good.
	 */
	public void purgeAndCancel()
	{
		if(timer != null)
		{
			timer.purge();
			timer.cancel();
		}
	}
	
	private tick m_task = null;
	static class tick extends TimerTask
	{
		public tick()
		{
			m_tick = 0;
		}
		
		public int getTicks()
		{
			return m_tick;
		}
		@Override
		public void run() {
			m_tick++;
		}
		private int m_tick = 0;
	}
	
	
}
