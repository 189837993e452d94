/*
 * Logs when the system reports a network as available. It does nothing else.
 */
package app.provision;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        Log.i("MediaPlayer", "wifi: network available");
    }
}
