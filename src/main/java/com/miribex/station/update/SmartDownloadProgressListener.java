/*
 * Callback receiving the number of bytes downloaded so far.
 */
package com.miribex.station.update;

public interface SmartDownloadProgressListener
{
	 public void onDownloadSize(int size);
}
