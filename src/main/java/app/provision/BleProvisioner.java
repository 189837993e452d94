/*
 * Runs the device's BLE provisioning GATT server, with all state held in static fields. start()
 * checks the context, adapter and advertiser, tears down any earlier server through stop(), then
 * opens a new one and builds one primary service from CHARACTERISTICS. It also records each
 * characteristic under its name and its UUID. startAdvertising() advertises that service UUID.
 * Outgoing notifications pass through notifyQueue one at a time via sendNextNotification(), and
 * state events reach the listener on the main looper through postStateEvent(). stop() undoes
 * everything and clears the shared maps and queue.
 */
package app.provision;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import tasks.DelayedNotifyRunnable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GATT server for BLE provisioning: advertises the provisioning service,
 * exposes its characteristics and sends queued notifications to the
 * connected device.
 */
public final class BleProvisioner {
    // Provisioning service and the client characteristic configuration descriptor.
    public static final UUID SERVICE_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Characteristic UUIDs share the service UUID up to its last four digits.
    public static UUID uuid(String suffix) {
        // The suffix completes the last group of the UUID, so uuid("8902") yields
        // b2c3d4e5-f6a7-8901-bcde-f12345678902. Only a four-character hex suffix gives the twelve
        // digits a standard UUID string has there.
        return UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f1234567".concat(suffix));
    }

    /**
     * start() turns each entry into one characteristic. Its name becomes the key in
     * characteristicsByKey and keysByUuid, and its three flags are read as readable, writable and
     * notifiable. Every entry that can notify also gets a CCCD.
     */
    public static final List<CharSpec> CHARACTERISTICS = Arrays.asList(new CharSpec[]{
        new CharSpec("deviceInfo", uuid("8902"), true, false, true),
        new CharSpec("settingsWrite", uuid("8904"), false, true, false),
        new CharSpec("pairStatus", uuid("8907"), true, false, true),
        new CharSpec("wifiStatus", uuid("890c"), true, false, true),
        new CharSpec("wifiScan", uuid("890d"), true, true, true),
        new CharSpec("wifiCreds", uuid("890e"), false, true, false),
        new CharSpec("wifiCommand", uuid("8910"), false, true, false),
        new CharSpec("wifiNetworks", uuid("8918"), true, false, true)
    });

    /**
     * Runs on the main looper. postStateEvent, the 50 ms follow-up in sendNextNotification and the
     * work posted by DeviceChannelHandler all run here, so they run one after another.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Must be set before start() or getBluetoothAdapter() can do anything. With it null, start()
     * returns false and the adapter lookup yields null.
     */
    public static Context context;
    /**
     * Set by DeviceChannelHandler on the first "start" call, so the adapter state receiver is
     * registered only once.
     */
    public static boolean receiverRegistered;
    /**
     * An empty name means applyDeviceName() leaves the adapter's current name unchanged.
     */
    public static String deviceName = "";
    public static BluetoothGattServer gattServer;
    /**
     * Filled by start() and cleared by stop(). sendNextNotification looks characteristics up here
     * by their CHARACTERISTICS name.
     */
    public static final HashMap<String, BluetoothGattCharacteristic> characteristicsByKey =
        new HashMap<String, BluetoothGattCharacteristic>();
    /**
     * The reverse of characteristicsByKey: characteristic UUID to name, filled and cleared
     * together with it.
     */
    public static final ConcurrentHashMap<UUID, String> keysByUuid = new ConcurrentHashMap<UUID, String>();
    public static final ConcurrentHashMap<String, Boolean> pendingWrites = new ConcurrentHashMap<String, Boolean>();
    public static final HashSet<BluetoothDevice> knownDevices = new HashSet<>();
    public static final HashMap<String, byte[]> pendingValues = new HashMap<String, byte[]>();
    /**
     * Holds pairs of characteristic name and value. sendNextNotification takes them from the
     * front.
     */
    public static final ArrayDeque<Pair<String, byte[]>> notifyQueue = new ArrayDeque<>();
    /**
     * True while a notification is in flight. sendNextNotification returns at once while it is
     * set. The method itself clears it only on failure.
     */
    public static boolean notifying;
    public static boolean advertising;

    public static ConfigListener listener;
    public static BluetoothDevice connectedDevice;

    /**
     * The same callback instance is passed to startAdvertising and stopAdvertising, so the stop
     * call refers to the same advertising set.
     */
    public static final AdvertiseStateCallback advertiseCallback = new AdvertiseStateCallback();
    public static final GattCallback gattCallback = new GattCallback();

    public static final void startAdvertising() {
        // Calls while the advertising flag is set are no-ops. A missing adapter or advertiser also
        // returns silently, without logging.
        if (advertising) return;
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) return;
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) return;
        // A timeout of 0 advertises with no time limit. Connectable is required so a client can
        // open the GATT server.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build();
        // The main packet carries only the 128-bit service UUID so it fits. The device name goes
        // into the scan response.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(new ParcelUuid(SERVICE_UUID))
            .build();
        AdvertiseData scanResponse = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
        try {
            // Without the Bluetooth advertise permission this throws SecurityException. That is
            // only logged, and the advertising flag is not touched.
            advertiser.startAdvertising(settings, advertiseData, scanResponse, advertiseCallback);
        } catch (SecurityException e) {
            Log.w("MediaPlayer", "ble: no advertise permission: " + e.getMessage());
        }
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        // Yields null when no context has been set or the system service is not a
        // BluetoothManager, so callers only need one null check.
        Object manager = context != null ? context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothManager bluetoothManager = manager instanceof BluetoothManager ? (BluetoothManager) manager : null;
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public static void applyDeviceName() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) return;
        try {
            // Writes the name only when it is non-empty and differs from the adapter's current
            // name, which skips redundant setName calls.
            if (deviceName.length() > 0 && !deviceName.equals(adapter.getName())) {
                adapter.setName(deviceName);
            }
        } catch (SecurityException e) {
            Log.w("MediaPlayer", "ble: cannot set name: " + e.getMessage());
        }
    }

    public static void postStateEvent(final Map event) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when it is posted. An event
                // posted while no listener is set is dropped.
                if (listener != null) listener.invoke(event);
            }
        });
    }

    public static boolean start() {
        if (context == null) return false;
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Log.i("MediaPlayer", "ble: no Bluetooth adapter, BLE provisioning off");
            return false;
        }
        // A disabled adapter gets an enable request, but the call still returns false. Opening the
        // server is left to a later start() call.
        if (!adapter.isEnabled()) {
            boolean enableRequested = false;
            try {
                enableRequested = adapter.enable();
            } catch (SecurityException ignored) {
            }
            Log.i("MediaPlayer", "ble: adapter off, enable requested=" + enableRequested);
            return false;
        }
        if (adapter.getBluetoothLeAdvertiser() == null) {
            Log.i("MediaPlayer", "ble: this box cannot advertise, BLE provisioning off");
            return false;
        }
        // Closes any previous server and clears the name maps first. Otherwise characteristics
        // from an earlier run would stay mapped alongside the new ones.
        stop();
        applyDeviceName();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothGattServer server;
        try {
            server = manager.openGattServer(context, gattCallback);
        } catch (SecurityException e) {
            Log.w("MediaPlayer", "ble: no Bluetooth permission: " + e.getMessage());
            return false;
        }
        // A null server leaves gattServer null, because stop() has already cleared it.
        if (server == null) return false;
        gattServer = server;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (CharSpec spec : CHARACTERISTICS) {
            int properties = 0;
            int permissions = 0;
            // Permissions follow the flags. For example, an entry with all three flags set gets
            // READ|WRITE|NOTIFY properties, READ|WRITE permissions and a CCCD. Notify adds no
            // permission of its own.
            if (spec.readable) {
                properties = BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ;
            }
            if (spec.writable) {
                properties |= BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
            }
            if (spec.notifiable) {
                properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            }
            BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(spec.uuid, properties, permissions);
            if (spec.notifiable) {
                // The CCCD is readable and writable so a client can switch notifications on for
                // this characteristic.
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
            characteristicsByKey.put(spec.name, characteristic);
            keysByUuid.put(spec.uuid, spec.name);
        }
        server.addService(service);
        return true;
    }

    // Sends the next queued notification; one is in flight at a time.
    public static void sendNextNotification() {
        // Needs an open server and a connected device. Otherwise the queue is left as it is for a
        // later call.
        if (notifying) return;
        BluetoothGattServer server = gattServer;
        if (server == null) return;
        BluetoothDevice device = connectedDevice;
        if (device == null) return;
        Pair<String, byte[]> next = notifyQueue.removeFirstOrNull();
        if (next == null) return;
        String key = next.getFirst();
        byte[] value = next.getSecond();
        BluetoothGattCharacteristic characteristic = characteristicsByKey.get(key);
        // An entry whose name has no characteristic (for example, one queued before start()
        // rebuilt the maps) is skipped, and the next entry is tried at once.
        if (characteristic == null) {
            sendNextNotification();
            return;
        }
        boolean sent = true;
        notifying = true;
        try {
            // Before API 33 the value is stored on the characteristic and the boolean result is
            // used. From API 33 the value is passed directly, and anything other than SUCCESS
            // counts as failure.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                characteristic.setValue(value);
                sent = server.notifyCharacteristicChanged(device, characteristic, false);
            } else if (server.notifyCharacteristicChanged(device, characteristic, false, value) != BluetoothStatusCodes.SUCCESS) {
                sent = false;
            }
        } catch (Exception e) {
            Log.w("MediaPlayer", "ble: notify " + key + " failed: " + e.getMessage());
            sent = false;
        }
        // On failure the in-flight flag is cleared and a DelayedNotifyRunnable(2) is posted 50 ms
        // later. The entry has already been taken off the queue.
        if (!sent) {
            notifying = false;
            HANDLER.postDelayed(new DelayedNotifyRunnable(2), 50L);
        }
    }

    public static void stop() {
        // stopAdvertising is called only when the flag says advertising is on. Any exception from
        // it is ignored so the teardown below always runs.
        if (advertising) {
            advertising = false;
            try {
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (adapter != null) {
                    BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
                    if (advertiser != null) {
                        advertiser.stopAdvertising(advertiseCallback);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        try {
            BluetoothGattServer server = gattServer;
            if (server != null) {
                server.close();
            }
        } catch (Exception ignored) {
        }
        // Everything tied to the closed server is reset so a following start() begins from empty
        // maps, an empty queue and no notification in flight.
        gattServer = null;
        characteristicsByKey.clear();
        keysByUuid.clear();
        knownDevices.clear();
        pendingValues.clear();
        notifyQueue.clear();
        notifying = false;
        // The disconnected event is sent only when a device was recorded, so repeated stop() calls
        // emit it at most once.
        if (connectedDevice != null) {
            connectedDevice = null;
            postStateEvent(Collections.singletonMap("type", "disconnected"));
        }
    }
}
