// Stand-in for the Flutter engine's method-call handler, registered on a channel of the Messenger.
package channels;

import messages.MethodCall;
import messages.MethodResult;

public interface MethodHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
