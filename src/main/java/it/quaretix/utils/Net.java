package it.quaretix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through ConnectivityManager.
 */
public class Net {

	/**
	 * True when some network is connected.
	 */
	public static boolean isOnline(Context context) {
		// The system service is fetched on every call; nothing is cached.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network is considered. With none, getActiveNetworkInfo gives null and
		// the answer is false.
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is Wi-Fi or mobile data.
	 */
	public static boolean isWifi3GOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Other connected types, such as Ethernet or Bluetooth, count as online for isOnline but
		// not here.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
	}
}
