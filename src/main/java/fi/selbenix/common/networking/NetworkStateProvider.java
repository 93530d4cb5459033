/*
 * Both checks read the active network from the ConnectivityManager; a missing manager or no active
 * network counts as no connection. The static form takes a context on each call, and the instance
 * form uses the one given to the constructor.
 */
package fi.selbenix.common.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connection, and whether it is over Wi-Fi.
 */
public class NetworkStateProvider {
    private final Context mContext;

    /** Keeps the context as given: an activity builds one in a field, before its base context is attached. */
    public NetworkStateProvider(Context context) {
        mContext = context;
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public boolean isInternetConnectionAvailable() {
        return isInternetConnectionAvailable(mContext);
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = activeNetworkInfo(mContext);
        // True only when the active network is Wi-Fi. With mobile data active it is false, even if
        // Wi-Fi is switched on but not in use.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
