/*
 * Checks the wifi channel against Robolectric's Wi-Fi and connectivity shadows. It covers status
 * built from the active network and saved configurations, and scans with a secure flag. add and
 * connect both keep one configuration per SSID and differ only in whether they join. It also
 * covers connectKnown for saved networks only, forget, password encoding, and the string answers
 * for refused or disabled Wi-Fi.
 */
package app.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import com.ledscount.mediaplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Sixty-four hex digits, the length of a raw PSK. The variants below swap in a non-hex
     * character or drop to 63 characters.
     */
    private static final String HEX_KEY = "0123456789abcdefABCDEF0123456789abcdefABCDEF0123456789abcdef0123";

    private MainActivity activity;
    private WifiManager wifi;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wifi = activity.getSystemService(WifiManager.class);
    }

    private Dart call(String method, Map<String, Object> arguments) {
        return Dart.call(activity, "wifi", method, arguments);
    }

    private List<WifiConfiguration> saved(String ssid) {
        List<WifiConfiguration> found = new ArrayList<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Android stores SSIDs wrapped in double quotes, so the match is against the quoted
            // name.
            if (c.SSID.equals("\"" + ssid + "\"")) found.add(c);
        }
        return found;
    }

    private void save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        wifi.addNetwork(config);
    }

    @Test
    public void statusReportsTheWifiLink() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network gets a Wi-Fi transport and a link address, so status reports uplink
        // wifi and the address without its /24 prefix.
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.0.2.10/24"));
        shadowOf(cm).setLinkProperties(network, link);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setRssi(-52);
        shadowOf(wifi).setConnectionInfo(info);
        save("Home");
        // An entry with an empty name is saved as well; knownSsids must leave it out and list only
        // Home.
        save("");

        Map status = (Map) call("status", null).value;
        assertEquals("Home", status.get("ssid"));
        assertEquals(true, status.get("connected"));
        assertEquals("192.0.2.10", status.get("ip"));
        assertEquals(-52, status.get("rssi"));
        assertEquals("wifi", status.get("uplink"));
        assertEquals(true, status.get("enabled"));
        assertEquals(List.of("Home"), status.get("knownSsids"));
    }

    private static ScanResult seen(String ssid, String capabilities, int level) {
        ScanResult result = ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, level, 2412);
        // setWifiSsid gives each result its name as UTF-8 bytes, in addition to the plain SSID
        // string.
        result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        return result;
    }

    @Test
    public void scanListsTheVisibleNetworksAndWhichAreSecure() {
        shadowOf(wifi).setScanResults(List.of(
            seen("Home", "[WPA2-PSK-CCMP][ESS]", -40), seen("Cafe", "[ESS]", -70)));
        List scan = (List) call("scan", null).value;
        assertEquals(Map.of("ssid", "Home", "rssi", -40, "secure", true), scan.get(0));
        assertEquals(Map.of("ssid", "Cafe", "rssi", -70, "secure", false), scan.get(1));
    }

    @Test
    public void scanIsNullWhenWifiCannotBeSwitchedOn() {
        wifi.setWifiEnabled(false);
        // With Wi-Fi disabled and not modifiable it cannot be switched on, so scan answers null
        // rather than an error.
        shadowOf(wifi).setWifiModifiable(false);
        Dart reply = call("scan", null);
        assertTrue(reply.done);
        assertNull(reply.value);
    }

    @Test
    public void addSavesAndReplacesWithoutJoining() {
        save("Home");
        save("Home");
        // Two saved Home entries collapse into one holding the quoted password. The last
        // enableNetwork call carries false, whereas connect below carries true.
        assertNull(call("add", Map.of("ssid", "Home", "password", "secret12")).value);
        List<WifiConfiguration> home = saved("Home");
        assertEquals(1, home.size());
        assertEquals("\"secret12\"", home.get(0).preSharedKey);
        assertEquals(false, shadowOf(wifi).getLastEnabledNetwork().second);
    }

    @Test
    public void passwordsAreStoredRawQuotedOrOpen() {
        // Sixty-four hex digits are stored as they are. One non-hex character, or one digit fewer
        // (63), makes it a passphrase stored in quotes. No password at all saves an open network
        // with key management NONE.
        call("add", Map.of("ssid", "Raw", "password", HEX_KEY));
        assertEquals(HEX_KEY, saved("Raw").get(0).preSharedKey);
        call("add", Map.of("ssid", "Phrase", "password", HEX_KEY.replace('0', 'g')));
        assertEquals("\"" + HEX_KEY.replace('0', 'g') + "\"", saved("Phrase").get(0).preSharedKey);
        call("add", Map.of("ssid", "Short", "password", HEX_KEY.substring(1)));
        assertEquals("\"" + HEX_KEY.substring(1) + "\"", saved("Short").get(0).preSharedKey);
        call("add", Map.of("ssid", "Open"));
        assertTrue(saved("Open").get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void addAnswersWifiOffAndNotAllowed() {
        // Failures come back as success values, not errors: not-allowed when the shadow refuses
        // addNetwork, and wifi-off when Wi-Fi is off and cannot be changed.
        shadowOf(wifi).setAddNetworkFailure();
        assertEquals("not-allowed", call("add", Map.of("ssid", "Home", "password", "secret12")).value);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        assertEquals("wifi-off", call("connect", Map.of("ssid", "Home", "password", "secret12")).value);
    }

    @Test
    public void connectSavesAndJoins() {
        assertNull(call("connect", Map.of("ssid", "Home", "password", "secret12")).value);
        // connect enables the saved entry's own network id with the flag set to true.
        int id = saved("Home").get(0).networkId;
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(true, shadowOf(wifi).getLastEnabledNetwork().second);
    }

    @Test
    public void connectKnownJoinsASavedNetworkOnly() {
        // connectKnown answers unknown before Home is saved, and null once it is, enabling that
        // saved entry.
        assertEquals("unknown", call("connectKnown", Map.of("ssid", "Home")).value);
        save("Home");
        assertNull(call("connectKnown", Map.of("ssid", "Home")).value);
        assertEquals(true, shadowOf(wifi).isNetworkEnabled(saved("Home").get(0).networkId));
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        assertEquals("wifi-off", call("connectKnown", Map.of("ssid", "Home")).value);
    }

    @Test
    public void forgetRemovesEveryEntryOfThatName() {
        save("Home");
        save("Home");
        save("Cafe");
        // Both Home entries are removed while Cafe stays.
        assertNull(call("forget", Map.of("ssid", "Home")).error);
        assertEquals(0, saved("Home").size());
        assertEquals(1, saved("Cafe").size());
    }

    @Test
    public void anUnknownMethodIsNotImplementedAndAMissingArgumentAnError() {
        assertTrue(call("selfDestruct", null).notImplemented);
        // forget called with no arguments answers an error.
        assertTrue(call("forget", null).error != null);
    }
}
