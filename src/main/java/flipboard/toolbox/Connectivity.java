/*
 * Reads the active network from the system connectivity service and classifies it; a null or
 * disconnected network counts as neither Wi-Fi nor mobile.
 */
package flipboard.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's active network.
 */
public class Connectivity {

    private Connectivity() {
    }

    /** The active network, or null when there is none. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives null, the same as having no active network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public static boolean isWifi(NetworkInfo info) {
        // Ethernet counts as Wi-Fi here.
        return isConnected(info) && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isMobile(NetworkInfo info) {
        return isConnected(info) && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
