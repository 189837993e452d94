/*
 * Calls each device-channel method through the Dart helper and checks the answers and side effects
 * against Robolectric shadows. It covers device facts, zone offsets, settings screens, APK
 * installs, the Android ID, network status and an unknown method. It also covers the relaunch and
 * reboot rights that depend on device ownership or overlay permission.
 */
package app.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.ledscount.mediaplayer.AdminReceiver;
import com.ledscount.mediaplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dart call(String method, Map<String, Object> arguments) {
        return Dart.call(activity, "device", method, arguments);
    }

    private void makeDeviceOwner() {
        // Registers AdminReceiver as device owner in the shadow policy manager, which makes
        // isDeviceOwner true for this package.
        shadowOf(activity.getSystemService(DevicePolicyManager.class))
            .setDeviceOwner(new ComponentName(activity, AdminReceiver.class));
    }

    @Test
    public void deviceInfoDescribesTheDevice() {
        Map info = (Map) call("deviceInfo", null).value;
        // The test expects the emulated SDK level to be 35.
        assertEquals(35, info.get("sdk"));
        assertTrue(info.containsKey("manufacturer") && info.containsKey("model") && info.containsKey("release"));
    }

    @Test
    public void tzOffsetMsGivesTheZoneOffsetAndNullForAnUnknownZone() {
        long july = 1783000000000L;
        // 7200000 ms is two hours, Berlin's summer offset, at the instant given by july. Without
        // "at", the offset is taken at the current time, which the Tokyo case compares against.
        assertEquals(7200000, call("tzOffsetMs", Map.of("id", "Europe/Berlin", "at", july)).value);
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getOffset(System.currentTimeMillis()),
            call("tzOffsetMs", Map.of("id", "Asia/Tokyo")).value);
        // An unknown zone id answers success with a null value rather than an error.
        Dart unknown = call("tzOffsetMs", Map.of("id", "Mars/Olympus"));
        assertTrue(unknown.done);
        assertNull(unknown.value);
    }

    @Test
    public void openSettingsAndOverlaySettingsStartTheirScreens() {
        call("openSettings", null);
        // getNextStartedActivity hands back started intents in order, so each call's intent is
        // checked in turn.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("openOverlaySettings", null);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.ledscount.mediaplayer", overlay.getDataString());
    }

    @Test
    public void canRelaunchWhenDeviceOwnerOrAllowedOverlays() {
        // canRelaunch needs only one of the two: overlay permission or device ownership.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, call("canRelaunch", null).value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("canRelaunch", null).value);
        ShadowSettings.setCanDrawOverlays(false);
        makeDeviceOwner();
        assertEquals(true, call("canRelaunch", null).value);
    }

    @Test
    public void installApkCommitsASessionWithTheFile() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // The three-byte temp file must install without error and leave one session. Once the
        // shadow reports that session as succeeded, the INSTALLED broadcast is the first one sent.
        assertNull(call("installApk", Map.of("path", apk.getPath())).error);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.ledscount.mediaplayer.INSTALLED", sent.getAction());
    }

    @Test
    public void installApkWithoutAPathAnswersDeviceError() {
        // A missing path answers an error whose code starts with device.
        assertTrue(call("installApk", Collections.emptyMap()).error.startsWith("device"));
    }

    @Test
    public void rebootOnlyAsDeviceOwner() {
        assertEquals(false, call("reboot", null).value);
        makeDeviceOwner();
        assertEquals(true, call("reboot", null).value);
    }

    @Test
    public void androidIdIsTheSecureSetting() {
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");
        // android_id is read straight from Settings.Secure.
        assertEquals("a1b2", call("androidId", null).value);
    }

    @Test
    public void networkInfoIsTheWifiStatus() {
        Map info = (Map) call("networkInfo", null).value;
        // List.copyOf(keySet) keeps the map's iteration order, so the key order of the returned
        // map is part of the check.
        assertEquals(List.of("ssid", "connected", "ip", "rssi", "uplink", "enabled", "knownSsids"),
            List.copyOf(info.keySet()));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertTrue(call("selfDestruct", null).notImplemented);
    }
}
