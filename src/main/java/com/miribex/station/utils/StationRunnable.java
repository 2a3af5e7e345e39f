/*
 * Abstract Runnable base that adds nothing; subclasses supply run.
 */
package com.miribex.station.utils;

public abstract class StationRunnable implements Runnable {
	
	public StationRunnable() {
	}

	@Override
	public abstract void run();
	
}
