/*
 * Hands each Wi-Fi method call, with its result object, to the activity's executor as a WifiTask.
 * The task computes the reply and posts it back to the UI thread.
 */
package app.provision;

import com.ledscount.mediaplayer.MainActivity;

import channels.MethodHandler;
import messages.MethodCall;
import messages.MethodResult;

public final class WifiChannelHandler implements MethodHandler {
    public final MainActivity activity;
    public final WifiHelper wifiHelper;

    public WifiChannelHandler(MainActivity activity, WifiHelper wifiHelper) {
        this.activity = activity;
        this.wifiHelper = wifiHelper;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        activity.executor.execute(
            new WifiTask(call, this.wifiHelper, activity, result)
        );
    }
}
