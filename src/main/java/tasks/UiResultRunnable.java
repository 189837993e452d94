package tasks;

import app.provision.BleProvisioner;

import kotlin.NotImplementedError;
import kotlin.Pair;
import messages.MethodResult;

/**
 * Work run on the UI thread: 1 sets a characteristic's value (first = key, second = bytes) and
 * queues its notification; 2 answers a method call (first = the reply, second = its MethodResult).
 */
public final class UiResultRunnable implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;

    public UiResultRunnable(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                // The value is stored before it is queued, so a read after the notification sees
                // the same bytes.
                BleProvisioner.pendingValues.put((String) first, (byte[]) second);
                BleProvisioner.notifyQueue.add(new Pair<>((String) first, (byte[]) second));
                BleProvisioner.sendNextNotification();
                return;
            default: {
                MethodResult result = (MethodResult) second;
                // NotImplementedError is tested before Throwable because it is itself a Throwable.
                // Every other throwable becomes an error with code "wifi".
                if (first instanceof NotImplementedError) {
                    result.notImplemented();
                } else if (first instanceof Throwable) {
                    result.error("wifi", ((Throwable) first).getMessage(), null);
                } else {
                    // A null reply is sent as success with null.
                    result.success(first);
                }
            }
        }
    }
}
