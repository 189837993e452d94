/*
 * Handles one Wi-Fi method call on the executor and turns every outcome into a single reply value.
 * Known methods use the WifiManager and WifiHelper to forget, add, connect to or connect to a
 * known network, and to report status or scan results. Refusals become short string codes, an
 * unknown method becomes a NotImplementedError, and any thrown exception becomes the reply itself.
 * That value is always handed, with the result object, to a UiResultRunnable run on the UI thread.
 */
package app.provision;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ledscount.mediaplayer.MainActivity;

import kotlin.NotImplementedError;
import kotlin.collections.EmptyList;
import messages.MethodCall;
import messages.MethodResult;
import tasks.UiResultRunnable;
import support.SsidCodec;

import java.util.List;
import java.util.Objects;

public final class WifiTask implements Runnable {
    public final MethodCall call;
    public final WifiHelper wifiHelper;
    public final MainActivity activity;
    public final MethodResult result;

    public WifiTask(MethodCall call, WifiHelper wifiHelper,
                    MainActivity activity, MethodResult result) {
        this.call = call;
        this.wifiHelper = wifiHelper;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        WifiManager wifiManager = wifiHelper.wifiManager;

        // The reply is one of: null for success, a helper's result, "wifi-off", "not-allowed", a
        // NotImplementedError or a caught exception.
        Object earlyReply;
        try {
            String method = call.method;

            // Every matched case leaves through "break dispatch". Only a method with no match
            // reaches the NotImplementedError assignment after the switch.
            dispatch: {
                switch (method.hashCode()) {
                    case -1268784659: {
                        if (!method.equals("forget")) {
                            break;
                        }

                        String netSsid = (String)call.argument("ssid");
                        Objects.requireNonNull(netSsid);
                        // If reading the configured networks is denied, the list stays empty and
                        // "forget" removes nothing but still replies null.
                        List cfgs = EmptyList.INSTANCE;
                        try {
                            List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
                            if (configured != null) {
                                cfgs = configured;
                            }
                        } catch (SecurityException ignored) {
                        }

                        for (WifiConfiguration c : (List<WifiConfiguration>)cfgs) {
                            // Configured SSIDs are compared with their quotes stripped, and every
                            // matching entry is removed, not only the first one.
                            if (SsidCodec.stripQuotes(c.SSID).equals(netSsid)) {
                                wifiManager.removeNetwork(c.networkId);
                            }
                        }

                        earlyReply = null;
                        break dispatch;
                    }

                    case -892481550:
                        if (!method.equals("status")) {
                            break;
                        }

                        earlyReply = wifiHelper.getStatus();
                        break dispatch;

                    case 96417: {
                        if (!method.equals("add")) {
                            break;
                        }

                        String netSsid = (String)call.argument("ssid");
                        Objects.requireNonNull(netSsid);
                        String password = (String)call.argument("password");
                        if (password == null) {
                            password = "";
                        }
                        // Wi-Fi must be on before a network is added. Otherwise "wifi-off" is
                        // returned without adding anything.
                        if (!wifiHelper.ensureWifiEnabled()) {
                            earlyReply = "wifi-off";
                            break dispatch;
                        }

                        // A network id of -1 is treated as a refused add and answered with
                        // "not-allowed".
                        int add = wifiHelper.addNetwork(netSsid, password);
                        if (add == -1) {
                            earlyReply = "not-allowed";
                            break dispatch;
                        }

                        // Passing false enables the saved network without disabling the others or
                        // forcing a switch to it.
                        wifiManager.enableNetwork(add, false);
                        earlyReply = null;
                        break dispatch;
                    }

                    case 3524221:
                        if (!method.equals("scan")) {
                            break;
                        }

                        earlyReply = wifiHelper.scanNetworks();
                        break dispatch;

                    case 951351530: {
                        if (!method.equals("connect")) {
                            break;
                        }

                        String netSsid = (String)call.argument("ssid");
                        Objects.requireNonNull(netSsid);
                        String password = (String)call.argument("password");
                        if (password == null) {
                            password = "";
                        }
                        if (!wifiHelper.ensureWifiEnabled()) {
                            earlyReply = "wifi-off";
                            break dispatch;
                        }

                        int connectAdd = wifiHelper.addNetwork(netSsid, password);
                        if (connectAdd == -1) {
                            earlyReply = "not-allowed";
                            break dispatch;
                        }

                        // Passing true disables all other configured networks, and reconnect()
                        // then makes the device join this one.
                        wifiManager.enableNetwork(connectAdd, true);
                        wifiManager.reconnect();
                        earlyReply = null;
                        break dispatch;
                    }

                    case 1895373945: {
                        if (!method.equals("connectKnown")) {
                            break;
                        }

                        String netSsid = (String)call.argument("ssid");
                        Objects.requireNonNull(netSsid);
                        // A network that is already saved is joined by SSID alone. WifiHelper's
                        // answer is sent back unchanged.
                        earlyReply = wifiHelper.connect(netSsid);
                        break dispatch;
                    }

                    default:
                        break;
                }

                earlyReply = new NotImplementedError("An operation is not implemented.");
            }
        } catch (Exception exception) {
            // The exception is not rethrown. It becomes the reply value, so the caller always gets
            // an answer.
            earlyReply = exception;
        }

        this.activity.runOnUiThread(new UiResultRunnable(2, earlyReply, this.result));
    }
}
