package app.provision;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.util.Log;

import com.ledscount.mediaplayer.MainActivity;

import support.SsidCodec;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Wi-Fi as seen from this device: adding a network, joining one, scanning, and reporting what the
 * radio is doing.
 */
public final class WifiHelper {

    /**
     * System Wi-Fi service, taken from the application context; every scan, join and status call
     * goes through it.
     */
    public final WifiManager wifiManager;
    /**
     * Used to hold the Wi-Fi network request and to inspect networks, link addresses and the
     * active uplink in getStatus.
     */
    public final ConnectivityManager connectivityManager;
    /**
     * The application context rather than the activity, so the helper and the broadcast receiver
     * registered by scanNetworks do not keep the activity alive.
     */
    public final Context context;

    public WifiHelper(MainActivity activity) {
        this.context = activity.getApplicationContext();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // networkCallback is static, so the Wi-Fi request is shared by every WifiHelper in the
        // process; the lock makes concurrent constructors register at most one.
        synchronized (lock) {
            if (networkCallback == null) {
                NetworkAvailableCallback callback = new NetworkAvailableCallback();
                try {
                    // The request asks for a network that runs over Wi-Fi and offers internet, and
                    // the callback is kept in the static field so the request stays held.
                    connectivityManager.requestNetwork(
                            new NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .build(),
                            callback);
                    // Assigned only after requestNetwork returns normally, so a failed attempt
                    // leaves the field null and the next WifiHelper built tries again.
                    networkCallback = callback;
                } catch (Exception e) {
                    Log.w("MediaPlayer", "wifi: cannot hold a Wi-Fi request: " + e.getMessage());
                }
            }
        }
    }

    // --- joining a network ---

    /** Joins the network when it is already known; reports "unknown" when it is not. */
    public final String connect(String ssid) throws InterruptedException {
        WifiManager w = wifiManager;
        // Error codes come back as strings and success as null; null means the join was requested,
        // not that the device has associated.
        if (!ensureWifiEnabled()) {
            return "wifi-off";
        }
        // An unreadable saved list counts as empty, which makes any ssid come out "unknown".
        List configured = EmptyList.INSTANCE;
        try {
            List<WifiConfiguration> saved = w.getConfiguredNetworks();
            if (saved != null) {
                configured = saved;
            }
        } catch (SecurityException e) {
            // saved networks are not readable: treat as none
        }
        WifiConfiguration wanted = null;
        for (WifiConfiguration c : (List<WifiConfiguration>) configured) {
            // Saved SSIDs are stored quoted, e.g. "\"Home\"" becomes Home before the exact,
            // case-sensitive comparison; the first match wins.
            if (SsidCodec.stripQuotes(c.SSID).equals(ssid)) {
                wanted = c;
                break;
            }
        }
        if (wanted == null) {
            return "unknown";
        }
        // The true argument asks the platform to disable the other saved networks, so this one is
        // the one tried; reconnect then starts the attempt.
        w.enableNetwork(wanted.networkId, true);
        w.reconnect();
        return null;
    }

    /** Switches Wi-Fi on when it is off, waiting a little for that to take effect; false when it never does. */
    public final boolean ensureWifiEnabled() throws InterruptedException {
        WifiManager w = wifiManager;
        // Blocks the calling thread for up to about five seconds, so it belongs off the main
        // thread; an interrupt during a sleep propagates.
        if (w.isWifiEnabled()) {
            return true;
        }
        // The result of this call is not used; only the polling below decides the answer.
        w.setWifiEnabled(true);
        // Twenty checks 250 ms apart give roughly 5 s, followed by one last check after the final
        // sleep.
        for (int i = 0; i < 20; i++) {
            if (w.isWifiEnabled()) {
                return true;
            }
            Thread.sleep(250);
        }
        return w.isWifiEnabled();
    }

    /** Adds the network (removing an older entry for the same SSID) and returns its new networkId. */
    public final int addNetwork(String ssid, String password) {
        WifiManager w = wifiManager;

        // Drop any older entry for the same SSID first.
        List existing = EmptyList.INSTANCE;
        try {
            List<WifiConfiguration> saved = w.getConfiguredNetworks();
            if (saved != null) {
                existing = saved;
            }
        } catch (SecurityException e) {
            // saved networks are not readable: treat as none
        }
        // Every matching entry is removed, not just the first, so no older duplicate remains for
        // the same name.
        for (WifiConfiguration c : (List<WifiConfiguration>) existing) {
            if (SsidCodec.stripQuotes(c.SSID).equals(ssid)) {
                w.removeNetwork(c.networkId);
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        // Quotes mark the SSID as a plain text name for WifiConfiguration.
        config.SSID = "\"" + ssid + "\"";
        // An empty password configures an open network with no key management.
        if (password.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            // 64 hexadecimal characters are the shape of a raw pre-shared key.
            boolean rawKey = password.length() == 64;
            // The loop stops as soon as rawKey turns false; a password whose length is not 64
            // never enters it.
            for (int i = 0; rawKey && i < password.length(); i++) {
                char ch = password.charAt(i);
                if (!Character.isDigit(ch)) {
                    char lower = Character.toLowerCase(ch);
                    // Letters pass only when they fall in a..f after lowercasing; e.g. 64
                    // characters of "deadbeef" repeated stay raw, while one 'g' or a length of 63
                    // makes the password a quoted passphrase.
                    if ('a' > lower || lower >= 'g') {
                        rawKey = false;
                    }
                }
            }
            if (rawKey) {
                config.preSharedKey = password;       // 64 hex chars: a raw pre-shared key, no quotes
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
        }
        // The platform's networkId is returned unchanged; Android reports a failed add as -1.
        return w.addNetwork(config);
    }

    // --- reporting ---

    /** Scans and returns what is currently visible as maps; null when the radio could not scan. */
    public final ArrayList scanNetworks() throws InterruptedException {
        WifiManager w = wifiManager;
        // Null covers two cases: Wi-Fi could not be switched on, or the scan results were refused.
        if (!ensureWifiEnabled()) {
            return null;
        }

        // startScan() is asynchronous: listen for the broadcast before asking.
        CountDownLatch done = new CountDownLatch(1);
        LatchReceiver receiver = new LatchReceiver(done);
        IntentFilter f = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before startScan so a broadcast that arrives quickly is not
        // missed.
        context.registerReceiver(receiver, f);
        try {
            //noinspection deprecation
            if (w.startScan()) {
                // Waits only when the scan was accepted, for at most 10 s; on refusal or timeout
                // the last cached results are still read below.
                done.await(10, TimeUnit.SECONDS);
            }
        } finally {
            // Unregistering in finally releases the receiver even when await is interrupted; any
            // error from unregistering is ignored.
            try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        }

        try {
            List<ScanResult> results = w.getScanResults();
            ArrayList out = new ArrayList<>(results.size());
            for (ScanResult result : results) {
                String ssid;
                // On API 33 and later the name comes from getWifiSsid and is unquoted; older
                // releases use the SSID field as given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    WifiSsid ws = result.getWifiSsid();
                    String raw = ws == null ? null : ws.toString();
                    ssid = SsidCodec.stripQuotes(raw == null ? "" : raw);
                } else {
                    ssid = result.SSID == null ? "" : result.SSID;
                }
                String caps = result.capabilities == null ? "" : result.capabilities;
                boolean secure = false;
                // Any of these markers in the capability string counts as secured, e.g.
                // "[WPA2-PSK-CCMP][ESS]" is secure and "[ESS]" alone is open.
                for (String marker : Arrays.asList("WPA", "WEP", "SAE", "PSK", "EAP")) {
                    if (caps.indexOf(marker) >= 0) { secure = true; break; }
                }
                // One map per result with ssid, rssi (the signal level in dBm) and secure; access
                // points sharing an SSID each get their own entry.
                out.add(MapsKt.mapOf(new Pair[]{
                        new Pair("ssid", ssid),
                        new Pair("rssi", result.level),
                        new Pair("secure", secure)}));
            }
            return out;
        } catch (SecurityException e) {
            Log.w("MediaPlayer", "wifi: scan results refused: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a status map from the first Wi-Fi network, the active network's transport and the
     * saved networks; reading it changes no state.
     */
    public final Map getStatus() {
        ConnectivityManager cm = connectivityManager;
        WifiManager w = wifiManager;

        // The first network that runs over Wi-Fi.
        Network wifiNet = null;
        // The first network with a Wi-Fi transport in getAllNetworks order is used; with none, ip,
        // ssid and rssi keep their defaults and connected stays false.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifiNet = n;
                break;
            }
        }

        String ip = "";
        String ssid = "";
        int rssi = 0;
        boolean connected = false;
        if (wifiNet != null) {
            LinkProperties lp = cm.getLinkProperties(wifiNet);
            if (lp != null) {
                List<LinkAddress> addresses = lp.getLinkAddresses();
                if (addresses != null) {
                    // Only the first IPv4 address is reported; IPv6 addresses are skipped.
                    for (LinkAddress la : addresses) {
                        InetAddress addr = la.getAddress();
                        if (addr instanceof Inet4Address) { ip = addr.getHostAddress() == null ? "" : addr.getHostAddress(); break; }
                    }
                }
            }
            WifiInfo info = w.getConnectionInfo();
            // A networkId of -1 means the radio is not associated, so ssid and rssi stay empty and
            // zero.
            if (info != null && info.getNetworkId() != -1) {
                ssid = SsidCodec.stripQuotes(info.getSSID() == null ? "" : info.getSSID());
                // Android returns this placeholder when the SSID cannot be read, so it is reported
                // as an empty name.
                if (ssid.equals("<unknown ssid>")) {
                    ssid = "";
                }
                rssi = info.getRssi();
            }
            // Connected means the Wi-Fi network holds an IPv4 address; a Wi-Fi link that has only
            // IPv6 counts as not connected.
            connected = ip.length() > 0;
        }

        NetworkCapabilities active = cm.getNetworkCapabilities(cm.getActiveNetwork());
        String uplink = "";
        if (active != null) {
            // Ethernet is checked first, so a network carrying both transports reports "ethernet";
            // no active network leaves uplink empty.
            if (active.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                uplink = "ethernet";
            } else if (active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                uplink = "wifi";
            } else {
                uplink = "other";
            }
        }

        // Saved networks, unquoted, without empty names or duplicates.
        List configured = EmptyList.INSTANCE;
        try {
            List<WifiConfiguration> saved = w.getConfiguredNetworks();
            if (saved != null) {
                configured = saved;
            }
        } catch (SecurityException e) {
            // saved networks are not readable: treat as none
        }
        // Names are unquoted first and the empty ones dropped in a second pass.
        ArrayList knownList = new ArrayList<>(configured.size());
        for (WifiConfiguration c : (List<WifiConfiguration>) configured) {
            knownList.add(SsidCodec.stripQuotes(c.SSID));
        }
        ArrayList knownSsids = new ArrayList<>();
        for (Object s : knownList) {
            if (((String) s).length() > 0) {
                knownSsids.add(s);
            }
        }

        // The LinkedHashSet removes duplicate names and keeps the first-seen order, e.g. [Home,
        // Office, Home] becomes [Home, Office].
        return MapsKt.mapOf(new Pair[]{
                new Pair("ssid", ssid),
                new Pair("connected", connected),
                new Pair("ip", ip),
                new Pair("rssi", rssi),
                new Pair("uplink", uplink),
                new Pair("enabled", w.isWifiEnabled()),
                new Pair("knownSsids", CollectionsKt.toList(new LinkedHashSet<>(knownSsids)))
        });
    }

    // --- housekeeping ---

    public static NetworkAvailableCallback networkCallback;   // set once the Wi-Fi request is held

    // Guards networkCallback.
    public static final Object lock = new Object();
}
