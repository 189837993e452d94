/*
 * Serves two method channels, chosen by mode. Mode 0 handles device and system requests through
 * the activity: settings screens, device and network info, time zone offsets, APK install, reboot
 * and the Android ID. Any exception there is reported as a "device" error. Every other mode
 * handles BLE provisioning. "disconnect" and "setValue" post work to BleProvisioner.HANDLER and
 * reply at once, before that work runs. "start" sets up BleProvisioner and answers whether it is
 * running.
 */
package app.provision;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.ledscount.mediaplayer.AdminReceiver;
import com.ledscount.mediaplayer.MainActivity;

import channels.MethodHandler;
import messages.MethodCall;
import messages.MethodResult;
import tasks.DelayedNotifyRunnable;
import tasks.UiResultRunnable;

import java.util.Objects;
import java.util.TimeZone;

public final class DeviceChannelHandler implements MethodHandler {
    public final int mode;
    public final MainActivity activity;

    public DeviceChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        boolean rebooted = false;

        switch (this.mode) {
            default: {
                String method = call.method;
                // Branches on the method name's hash and then confirms it with equals. A hash
                // match with a different name breaks out to notImplemented.
                switch (method.hashCode()) {
                    case 530405532:
                        if (method.equals("disconnect")) {
                            BleProvisioner.HANDLER.post(new DelayedNotifyRunnable(1));
                            result.success(null);
                            return;
                        }
                        break;
                    case 1406685743:
                        if (method.equals("setValue")) {
                            String key = (String)call.argument("key");
                            // The BLE branch has no catch, so a missing key or value fails here
                            // before anything is posted.
                            Objects.requireNonNull(key);
                            byte[] bytes = (byte[])call.argument("value");
                            Objects.requireNonNull(bytes);
                            BleProvisioner.HANDLER.post(new UiResultRunnable(1, key, bytes));
                            result.success(null);
                            return;
                        }
                        break;
                    case 109757538:
                        if (method.equals("start")) {
                            String name = (String)call.argument("name");
                            // A missing name becomes "", which BleProvisioner.applyDeviceName()
                            // treats as leaving the adapter name alone.
                            String deviceName = name != null ? name : "";
                            BleProvisioner.context = activity.getApplicationContext();
                            BleProvisioner.deviceName = deviceName;
                            boolean started;
                            // Later calls only reapply the name and report the current advertising
                            // flag, without reopening the server. The first call registers the
                            // StateReceiver for ACTION_STATE_CHANGED and runs start().
                            if (BleProvisioner.receiverRegistered) {
                                BleProvisioner.applyDeviceName();
                                started = BleProvisioner.advertising;
                            } else {
                                BleProvisioner.receiverRegistered = true;
                                activity.getApplicationContext().registerReceiver(
                                    new StateReceiver(),
                                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                                );
                                started =
                                    BleProvisioner.start();
                            }

                            result.success(started);
                            return;
                        }
                }

                result.notImplemented();
                return;
            }

            case 0:
                try {
                    String method = call.method;
                    switch (method) {
                        case "openOverlaySettings":
                            this.activity.openOverlaySettings();
                            result.success(null);
                            return;
                        case "deviceInfo":
                            result.success(this.activity.getDeviceInfo());
                            return;
                        case "tzOffsetMs": {
                            String zoneId = (String)call.argument("id");
                            String requestedId = zoneId != null ? zoneId : "";
                            Number at = (Number)call.argument("at");
                            // Without an "at" argument, the offset is taken for the current time,
                            // so daylight saving follows the present date.
                            long epochMs = at != null ? at.longValue() : System.currentTimeMillis();
                            // TimeZone.getTimeZone falls back to GMT for IDs it does not know, so
                            // a resolved ID that differs marks the zone as unknown and yields
                            // null. For example, "Europe/Berlin" at a winter instant gives
                            // 3600000, while "Nowhere/City" resolves to "GMT" and gives null.
                            TimeZone zone = TimeZone.getTimeZone(requestedId);
                            String resolvedId = zone.getID();
                            result.success(resolvedId.equals(requestedId) ? zone.getOffset(epochMs) : null);
                            return;
                        }
                        case "openSettings":
                            this.activity.startActivity(
                                new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            );
                            result.success(null);
                            return;
                        case "canRelaunch":
                            // Answers true when the app is device owner or may draw overlays.
                            result.success(this.activity.isDeviceOwner() || Settings.canDrawOverlays(this.activity));
                            return;
                        case "installApk": {
                            String path = (String)call.argument("path");
                            Objects.requireNonNull(path);
                            this.activity.installApk(path);
                            result.success(null);
                            return;
                        }
                        case "reboot":
                            // DevicePolicyManager.reboot needs device-owner rights, so without
                            // them the answer is false and nothing is attempted.
                            if (!this.activity.isDeviceOwner()) {
                                rebooted = false;
                            } else {
                                this.activity.getDevicePolicyManager()
                                    .reboot(new ComponentName(this.activity, AdminReceiver.class));
                                rebooted = true;
                            }

                            result.success(rebooted);
                            return;
                        case "androidId":
                            String androidId = Settings.Secure.getString(
                                this.activity.getContentResolver(), Settings.Secure.ANDROID_ID
                            );
                            // A null Android ID is sent back as "" so the caller always receives a
                            // string.
                            result.success(androidId != null ? androidId : "");
                            return;
                        case "networkInfo":
                            result.success(this.activity.getNetworkInfo());
                            return;
                        default:
                            break;
                    }

                    result.notImplemented();
                    return;
                } catch (Exception err) {
                    result.error("device", err.getMessage(), null);
                    return;
                }
        }
    }
}
