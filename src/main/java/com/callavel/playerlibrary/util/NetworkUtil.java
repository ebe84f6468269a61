/*
 * Reports whether the device has a connected active network.
 */
package com.callavel.playerlibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**网络状态*/
public class NetworkUtil {

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context cxt) {
		ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, counted as unavailable; a network still connecting is
		// unavailable too.
		return info != null && info.isConnected();
	}
}
