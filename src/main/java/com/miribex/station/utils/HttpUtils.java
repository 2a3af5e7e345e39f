/*
 * Network checks on the ConnectivityManager's active network. getNetworkState reports whether one
 * exists and is available. getNetType returns proxy settings only for a mobile connection that has
 * a default proxy host.
 */
package com.miribex.station.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.NetType;

public class HttpUtils
{
	public static boolean getNetworkState(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		if (ni != null)
		{
			return ni.isAvailable();
		}
		return false;
	}

	public static final NetType getNetType(Context context)
	{
		// Stays null when there is no manager, no active network, a Wi-Fi connection, or a mobile
		// connection without a proxy host; callers cannot tell these cases apart.
		NetType netType = null;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null)
		{
			NetworkInfo mNetworkInfo = manager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{ // 有网络连接
				String type = mNetworkInfo.getTypeName();
				// Type names are compared ignoring case, so "wifi" and "WIFI" take the same
				// branch.
				if (type.equalsIgnoreCase("WIFI"))
				{
					// 什么都不用做
				}
				else if (type.equalsIgnoreCase("MOBILE"))
				{ // 判断WAP还是NET
					String proxyHost = Proxy.getDefaultHost(); // !=null wap
					// An empty host counts as no proxy, the same as null.
					if (proxyHost != null && !proxyHost.equals(""))
					{
						netType = new NetType();
						netType.setProxy(proxyHost); // 设置代理
						netType.setPort(Proxy.getDefaultPort()); // 设置端口
						netType.setWap(true);
						Logcat.v(StationHttpClient.class.getSimpleName(), "WAP Network " + " proxy=" + proxyHost
								+ "  port=" + Proxy.getDefaultPort());
					}
				}
			}
		}
		return netType;
	}
}
