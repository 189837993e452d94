/*
 * Answers a phone's GATT server events against the provisioning state kept in BleProvisioner's
 * static fields. Adding the service starts advertising. A connection records the device. A
 * disconnect from that same device clears it along with the notification queue, and each of these
 * posts a state event. Reads return the pending value from the requested offset, and writes become
 * "write" events. A sent notification frees the single in-flight slot and posts the next send to
 * the main-thread handler.
 */
package app.provision;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import tasks.DelayedNotifyRunnable;

import java.util.Collections;

/** The phone's side of the GATT server: connections, reads, writes, subscriptions and sent notifications. */
public final class GattCallback extends BluetoothGattServerCallback {
    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
        BleProvisioner.startAdvertising();
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            BleProvisioner.connectedDevice = device;
            BleProvisioner.postStateEvent(Collections.singletonMap("type", "connected"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device.equals(BleProvisioner.connectedDevice)) {
            BleProvisioner.connectedDevice = null;
            BleProvisioner.notifyQueue.clear();
            BleProvisioner.notifying = false;
            BleProvisioner.postStateEvent(Collections.singletonMap("type", "disconnected"));
        }
    }

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                  BluetoothGattCharacteristic characteristic) {
        // The characteristic's UUID is mapped to its key, and the key to the last value set for
        // it; a value never set reads as empty.
        byte[] value = BleProvisioner.pendingValues.get(BleProvisioner.keysByUuid.get(characteristic.getUuid()));
        if (value == null) value = new byte[0];
        // An offset equal to the length is accepted and answers an empty array; only a larger one
        // is refused. Example: {1,2,3,4} read at offset 1 answers {2,3,4}.
        if (offset > value.length) {
            sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            return;
        }
        sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
            java.util.Arrays.copyOfRange(value, offset, value.length));
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                   BluetoothGattCharacteristic characteristic,
                                                   boolean preparedWrite, boolean responseNeeded,
                                                   int offset, byte[] value) {
        BleProvisioner.postStateEvent(MapsKt.mapOf(new Pair[]{
            new Pair("type", "write"),
            new Pair("key", BleProvisioner.keysByUuid.get(characteristic.getUuid())),
            new Pair("value", value)}));
        if (responseNeeded) {
            // The written bytes are echoed in the response; they are not stored here, only passed
            // on in the event above.
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                               BluetoothGattDescriptor descriptor,
                                               boolean preparedWrite, boolean responseNeeded,
                                               int offset, byte[] value) {
        // Subscription writes to a descriptor are acknowledged but not recorded.
        if (responseNeeded) {
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int status) {
        BleProvisioner.notifying = false;
        BleProvisioner.HANDLER.post(new DelayedNotifyRunnable(2));
    }

    private static void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        // Does nothing when no server is open, and a missing Bluetooth permission is logged
        // instead of thrown.
        try {
            if (BleProvisioner.gattServer != null) {
                BleProvisioner.gattServer.sendResponse(device, requestId, status, offset, value);
            }
        } catch (SecurityException e) {
            Log.w("MediaPlayer", "ble: cannot answer: " + e.getMessage());
        }
    }
}
