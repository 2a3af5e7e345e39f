/*
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location). A stand-in
 * written from the app's callers, not the original code.
 */
package com.baidu.location;

public interface BDLocationListener {

	/** A position fix, delivered on the main thread. */
	void onReceiveLocation(BDLocation location);

	/** A point-of-interest result; the stand-in never sends one. */
	void onReceivePoi(BDLocation location);
}
