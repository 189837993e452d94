/*
 * Wires the app's method channels when the activity is created. The wifi, device and ble channels
 * each get a handler; the last two use the same handler class, told apart by 0 and 1. ble/events
 * becomes an event stream whose sink is wrapped as BleProvisioner's listener. The other public
 * methods are services the handlers can call on the activity: device facts, owner status, a
 * settings screen, network status and installing an APK from a file.
 */
package com.ledscount.mediaplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.provision.BleProvisioner;
import app.provision.ConfigListener;
import app.provision.DeviceChannelHandler;
import app.provision.WifiChannelHandler;
import app.provision.WifiHelper;
import channels.ChannelContext;
import channels.Codec;
import channels.Messenger;
import channels.PendingReply;
import events.ReplyHolder;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's start: joins the device, BLE and Wi-Fi handlers to the Flutter side. */
public class MainActivity extends Activity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The messenger is public so the tests' Dart helper can invoke channels and listen on it
     * directly.
     */
    public final Messenger messenger = new Messenger();
    private WifiHelper wifiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wifiHelper must exist before the wifi handler is built, because that handler receives it
        // and getNetworkInfo reads it.
        wifiHelper = new WifiHelper(this);
        messenger.setMethodHandler("wifi", new WifiChannelHandler(this, wifiHelper));
        messenger.setMethodHandler("device", new DeviceChannelHandler(this, 0));
        messenger.setMethodHandler("ble", new DeviceChannelHandler(this, 1));
        PendingReply events = new PendingReply(messenger, "ble/events", new Codec());
        messenger.setMethodHandler(events.name, new ReplyHolder(events, new Function1() {
            @Override
            public Object invoke(Object sink) {
                // A null sink ends the stream and drops the listener, while a new sink replaces
                // any earlier listener.
                BleProvisioner.listener = sink != null ? new ConfigListener((ChannelContext) sink) : null;
                return Unit.INSTANCE;
            }
        }));
    }

    public void openOverlaySettings() {
        // The package: URI aims the overlay-permission screen at this app's own entry.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Map getDeviceInfo() {
        return MapsKt.mapOf(new Pair[]{
            new Pair("manufacturer", Build.MANUFACTURER),
            new Pair("model", Build.MODEL),
            new Pair("release", Build.VERSION.RELEASE),
            new Pair("sdk", Build.VERSION.SDK_INT)});
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    }

    public boolean isDeviceOwner() {
        return getDevicePolicyManager().isDeviceOwnerApp(getPackageName());
    }

    /** Installs the APK at path through a PackageInstaller session. */
    public void installApk(String path) throws IOException {
        File apk = new File(path);
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The session stream is opened with the file's exact length, and fsync flushes it
            // before the stream closes.
            try (OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
                Files.copy(apk.toPath(), out);
                session.fsync(out);
            }
            Intent done = new Intent("com.ledscount.mediaplayer.INSTALLED").setPackage(getPackageName());
            // The session id is the request code, so each install gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras, and setPackage keeps the
            // broadcast inside this app. Commit runs before the session's try block closes it.
            session.commit(PendingIntent.getBroadcast(this, sessionId, done,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    public Map getNetworkInfo() {
        return wifiHelper.getStatus();
    }
}
