/*
 * Deferred BLE work. Mode 1 cancels the recorded phone's connection, and does nothing unless both
 * the server and the phone are set. Any other mode, not only 2, sends the next queued
 * notification.
 */
package tasks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

import app.provision.BleProvisioner;

/** BLE work run later on the main thread: 1 drops the connected phone, 2 sends the next notification. */
public final class DelayedNotifyRunnable implements Runnable {
    public final int mode;

    public DelayedNotifyRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1: {
                // Both fields are read once into locals, so the null check and the cancel use the
                // same values.
                BluetoothGattServer server = BleProvisioner.gattServer;
                BluetoothDevice device = BleProvisioner.connectedDevice;
                if (server != null && device != null) {
                    server.cancelConnection(device);
                }
                return;
            }
            default:
                BleProvisioner.sendNextNotification();
        }
    }
}
