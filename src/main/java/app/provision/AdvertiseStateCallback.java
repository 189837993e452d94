/*
 * Records a successful BLE advertising start by setting BleProvisioner.advertising. A failed start
 * only logs its error code and leaves the flag unchanged.
 */
package app.provision;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

public final class AdvertiseStateCallback extends AdvertiseCallback {
    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        BleProvisioner.advertising = true;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        Log.w("MediaPlayer", "ble: advertising failed: " + errorCode);
    }
}
