/*
 * Callback that receives a DongTaiInfoList when an across action completes.
 */
package com.miribex.station.views.mystation.across;

import com.miribex.station.bean.message.DongTaiInfoList;

public interface OnAcrossCompleteListener {
	public void onAcrossComplete(DongTaiInfoList data);
}
