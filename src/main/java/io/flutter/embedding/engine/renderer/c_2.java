package io.flutter.embedding.engine.renderer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

/** The API 33 form of a GATT notification, kept apart so older releases never load it. */
public final class c_2 {
    private c_2() {
    }

    public static int a(BluetoothGattServer server, BluetoothDevice device,
                        BluetoothGattCharacteristic characteristic, byte[] value) {
        return server.notifyCharacteristicChanged(device, characteristic, false, value);
    }
}
