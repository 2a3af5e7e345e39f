/*
 * TimerTask counterpart of CycleCountingThread: each run the Timer triggers advances idx modulo
 * period and posts it as COUNTING_MSG, which has the same value 964.
 */
package com.miribex.station.utils;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class CycleCountingTimerTask extends TimerTask
{
	private Handler  handler;
	private int period;
	private int idx = 0;

 public   static final int  COUNTING_MSG = 964;
  
	private volatile boolean isCanceled = true;
	
    public CycleCountingTimerTask(Handler handler, int period)
	{
		this.handler = handler;
		this.period = period;		
		isCanceled = false;
	}

	@Override
	public void run()
	{
		if (  isCanceled == false ) {
		    idx = (idx + 1 ) % period;
		    	
		    Message msg = handler.obtainMessage();
		    	msg.what = COUNTING_MSG;
		    	msg.arg1 = idx;
		    	handler.sendMessage(msg);
		} 
	}
	
	public boolean cancel()
	{
		// The flag is set before TimerTask.cancel, so any run that checks it from now on posts
		// nothing.
		isCanceled = true;
		return super.cancel();
	}
}
