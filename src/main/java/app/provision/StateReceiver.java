package app.provision;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts BLE provisioning when the adapter turns on and stops it when the adapter turns off. */
public final class StateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra gives ERROR, which matches neither branch. Turning-on and turning-off
        // states are ignored too.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            BleProvisioner.start();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            BleProvisioner.stop();
        }
    }
}
