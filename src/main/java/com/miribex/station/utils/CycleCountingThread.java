/*
 * Thread that steps a counter through 0 to period-1 and posts each value to a Handler as
 * COUNTING_MSG whenever more than interval milliseconds have passed since the last post. It can
 * end itself after time2Live milliseconds by posting THREAD_STOP_MSG.
 */
package com.miribex.station.utils;

import android.os.Handler;
import android.os.Message;

public class CycleCountingThread extends Thread
{
	private Handler  handler;
	private int period;
	private long interval;
	private volatile boolean isRunning;
	private long time2Live = 0; //default at 0, infinity
	private int idx = 0;

	public static final int COUNTING_MSG = 964;
	public static final int THREAD_STOP_MSG = 965;
	
	public CycleCountingThread(Handler handler, int period, long interval)
	{
		this.handler = handler;
		this.period = period;
		this.interval = interval;
		isRunning = false;
		time2Live = 0;
	}

	@Override
	public void run()
	{
		// run sets the flag itself, so a stopCounting call made before the thread starts running
		// is overwritten.
		isRunning = true;		
		idx = 0;
		long baseTime = System.currentTimeMillis();
		long  lastTime = baseTime;
		while ( isRunning ) {
			
		    if ( System.currentTimeMillis() - lastTime > interval ) {				
		    	lastTime = System.currentTimeMillis();
		    	// With period 3 the posted values run 1, 2, 0, 1 and so on; period must be
		    	// positive or the modulo throws.
		    	idx = (idx + 1 ) % period;
		    	
		    	Message msg = handler.obtainMessage();
		    	msg.what = COUNTING_MSG;
		    	msg.arg1 = idx;
		    	handler.sendMessage(msg);
		    }
		    
		    if ( time2Live > 0 ) {
		    	if ( System.currentTimeMillis() - baseTime > time2Live ) {
		    		
		    		Message msg = handler.obtainMessage();
		    		msg.what = THREAD_STOP_MSG;	    	
			    	handler.sendMessage(msg);
			    	
		    		// Clearing the flag ends the loop after this pass, so no COUNTING_MSG follows
		    		// the stop message.
		    		stopCounting();
		    	}
		    }
		}
	}
	
	public void stopCounting()
	{
		isRunning = false;
	}

	public void setTime2Live(long time2Live)
	{
		this.time2Live = time2Live;
	}
}
