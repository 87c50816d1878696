/*
 * Reports whether an active network exists and is connected. No active network counts as not
 * connected.
 */
package daltevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
		return activeInfo != null && activeInfo.isConnected();
	}
}
