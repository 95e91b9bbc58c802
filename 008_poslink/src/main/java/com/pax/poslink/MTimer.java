/*
 * Counts elapsed time in 100 ms ticks: each instance schedules its own counter task on one shared
 * timer, starting at 0, and setTick can reset or shift it.
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

class MTimer {
	/**
	 * Daemon timer shared by all instances, so it does not keep the JVM running.
	 */
	private static final Timer timer = new Timer(true);

	public MTimer(){
        m_task = new tick();
        // Runs at once and then every 100 ms, so after about one second getTick returns roughly
        // 10.
        timer.schedule(m_task, 0, 100);

	}

    public int getTick(){
        return m_task.getTicks();
    }
    public void setTick(int tick){
    	m_task.m_tick=tick;
    }
    
    private tick m_task = null;

    static class tick extends TimerTask
    {
        public tick() {
			m_tick = 0;
		}
        
        public int getTicks(){
            return m_tick;
        }
        
        @Override
        public void run() {
        	m_tick++;
        }
        
        private int m_tick;
    }
}
