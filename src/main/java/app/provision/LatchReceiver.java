/*
 * Counts the shared latch down once for every broadcast it receives, so a thread waiting on that
 * latch resumes after the expected broadcasts.
 */
package app.provision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public final class LatchReceiver extends BroadcastReceiver {
    public final CountDownLatch latch;

    public LatchReceiver(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        latch.countDown();
    }
}
