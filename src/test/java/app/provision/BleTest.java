/*
 * Drives the ble channel and the GATT callbacks under Robolectric, using a shadow adapter, a
 * shadow GATT server and a fixed remote phone. The tests cover these rules: advertising waits
 * until the service is added, and a disabled adapter is switched on and then followed through
 * state broadcasts. Reads honour offsets, and only one notification is in flight at a time.
 * Disconnect cancels the link, phone writes and connection changes become events, and a replaced
 * or closed sink stops events.
 */
package app.provision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.ledscount.mediaplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private MainActivity activity;
    private BluetoothAdapter adapter;
    private List<Object> events;
    private final BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");

    @Before
    public void start() {
        // BleProvisioner keeps its state in static fields that outlive each activity. So every
        // test first clears the phone, stops provisioning and marks the receiver unregistered,
        // then builds a new activity.
        BleProvisioner.connectedDevice = null;
        BleProvisioner.stop();
        BleProvisioner.receiverRegistered = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is enabled and allowed to advertise before any start call; the
        // disabled-adapter test switches it off again.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        events = Dart.listen(activity);
    }

    private Dart call(String method, Map<String, Object> arguments) {
        return Dart.call(activity, "ble", method, arguments);
    }

    private ShadowBluetoothGattServer startAndConnect() {
        // start must answer true here. notifyConnection runs the connected callback and idling
        // delivers its event, so events.get(0) is the connected event in later tests.
        assertEquals(true, call("start", Map.of("name", "Player")).value);
        ShadowBluetoothGattServer server = shadowOf(BleProvisioner.gattServer);
        server.notifyConnection(phone);
        Dart.idle();
        return server;
    }

    private BluetoothGattCharacteristic characteristic(String key) {
        return BleProvisioner.characteristicsByKey.get(key);
    }

    private BluetoothGattServerCallback callback() {
        return shadowOf(BleProvisioner.gattServer).getGattServerCallback();
    }

    @Test
    public void startOpensTheServiceAndAdvertisesOnceItIsAdded() {
        assertEquals(true, call("start", Map.of("name", "Player")).value);
        assertEquals("Player", adapter.getName());
        BluetoothGattService service = BleProvisioner.gattServer.getService(BleProvisioner.SERVICE_UUID);
        assertEquals(8, service.getCharacteristics().size());
        // Advertising stays off until onServiceAdded runs, since that callback is what starts it.
        assertFalse(BleProvisioner.advertising);
        callback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        Dart.idle();
        assertTrue(BleProvisioner.advertising);
        // A second start while running still answers true and renames the adapter.
        assertEquals(true, call("start", Map.of("name", "Lobby")).value);
        assertEquals("Lobby", adapter.getName());
        assertTrue(call("blink", null).notImplemented);
    }

    @Test
    public void anAdapterThatIsOffIsEnabledAndFollowed() {
        shadowOf(adapter).setEnabled(false);
        // start answers false when the adapter was off, yet turns it on and opens no server. The
        // STATE_ON broadcast then starts provisioning, and STATE_OFF closes the server again.
        assertEquals(false, call("start", Map.of("name", "Player")).value);
        assertTrue(adapter.isEnabled());
        assertNull(BleProvisioner.gattServer);
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(on);
        Dart.idle();
        assertNotNull(BleProvisioner.gattServer);
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        activity.sendBroadcast(off);
        Dart.idle();
        assertNull(BleProvisioner.gattServer);
    }

    @Test
    public void setValueIsReadFromItsOffsetAndNotified() {
        ShadowBluetoothGattServer server = startAndConnect();
        call("setValue", Map.of("key", "wifiStatus", "value", new byte[]{1, 2, 3, 4}));
        Dart.idle();
        // With a phone connected, the queued notification goes out during idle and leaves the
        // queue empty.
        assertTrue(BleProvisioner.notifyQueue.isEmpty());
        callback().onCharacteristicReadRequest(phone, 7, 1, characteristic("wifiStatus"));
        assertArrayEquals(new byte[]{2, 3, 4}, server.getResponses().get(0));
    }

    @Test
    public void oneNotificationIsInFlightAndTheRestWait() {
        startAndConnect();
        // Marking a notification as in flight keeps both new values waiting in the queue.
        BleProvisioner.notifying = true;
        call("setValue", Map.of("key", "wifiStatus", "value", new byte[]{1}));
        call("setValue", Map.of("key", "wifiScan", "value", new byte[]{2}));
        Dart.idle();
        assertEquals(2, BleProvisioner.notifyQueue.size());
        // onNotificationSent frees the slot and posts the next send. After idling, one value has
        // left; the other goes only once the main looper's clock moves forward 50 ms.
        callback().onNotificationSent(phone, BluetoothGatt.GATT_SUCCESS);
        Dart.idle();
        assertEquals(1, BleProvisioner.notifyQueue.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(BleProvisioner.notifyQueue.isEmpty());
    }

    @Test
    public void disconnectDropsThePhone() {
        ShadowBluetoothGattServer server = startAndConnect();
        call("disconnect", null);
        Dart.idle();
        assertTrue(server.isConnectionCancelled(phone));
    }

    @Test
    public void thePhoneConnectsWritesSubscribesAndDisconnects() {
        ShadowBluetoothGattServer server = startAndConnect();
        assertEquals(Map.of("type", "connected"), events.get(0));
        // A write that needs a response yields a write event carrying key and bytes, plus exactly
        // one response. The CCCD write below adds a second response and no event.
        server.notifyOnCharacteristicWriteRequest(phone, 9, characteristic("wifiCreds"), false, true, 0, new byte[]{5, 6});
        Dart.idle();
        Map write = (Map) events.get(1);
        assertEquals("write", write.get("type"));
        assertEquals("wifiCreds", write.get("key"));
        assertArrayEquals(new byte[]{5, 6}, (byte[]) write.get("value"));
        assertEquals(1, server.getResponses().size());
        callback().onDescriptorWriteRequest(phone, 10, characteristic("wifiStatus").getDescriptor(BleProvisioner.CCCD_UUID),
            false, true, 0, new byte[]{1, 0});
        assertEquals(2, server.getResponses().size());
        // Disconnecting the connected phone posts the third event and clears the recorded device.
        server.notifyDisconnection(phone);
        Dart.idle();
        assertEquals(Map.of("type", "disconnected"), events.get(2));
        assertNull(BleProvisioner.connectedDevice);
    }

    @Test
    public void eventsStopOnceTheSinkIsReplacedOrClosed() {
        ConfigListener first = BleProvisioner.listener;
        // Listening again replaces BleProvisioner.listener. After that the earlier listener
        // reaches neither list, and once the current sink is marked closed it stops delivering
        // too.
        List<Object> later = Dart.listen(activity);
        first.invoke(Map.of("type", "connected"));
        assertTrue(later.isEmpty());
        BleProvisioner.listener.invoke(Map.of("type", "connected"));
        assertEquals(1, later.size());
        BleProvisioner.listener.sink.closed.set(true);
        BleProvisioner.listener.invoke(Map.of("type", "connected"));
        assertEquals(1, later.size());
        assertTrue(events.isEmpty());
    }
}
