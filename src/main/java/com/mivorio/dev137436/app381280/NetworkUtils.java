/*
 * Static helpers that query ConnectivityManager, through MivorioApplication's context, for the
 * active network; both return false when there is none. isWifiAvailable also needs that network to
 * be Wi-Fi, so a connected mobile network gives false.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the active connection, made through the application context.
 */
public final class NetworkUtils
{
	private NetworkUtils() {
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
