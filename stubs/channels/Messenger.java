// Stand-in for the Flutter engine's messenger, which runs on no machine here: it joins the platform
// side's handlers to the Dart side (the start example, the tests) by channel name, in memory.
package channels;

import kotlin.jvm.functions.Function1;
import messages.MethodCall;
import messages.MethodResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, MethodHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Function1> listeners = new ConcurrentHashMap<>();

    /** Platform side: the handler that answers the method calls on a channel. */
    public void setMethodHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    /** Dart side: calls a method on a channel; a channel with no handler answers notImplemented. */
    public void invoke(String channel, MethodCall call, MethodResult result) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Calls the handler synchronously, unlike Flutter, which delivers calls on the
            // platform thread.
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: listens to an event channel; each event sent on it reaches events.invoke. */
    public void listen(String channel, Function1 events, MethodResult result) {
        listeners.put(channel, events);
        invoke(channel, new MethodCall("listen", null), result);
    }

    /** Platform side: sends a message to the Dart side listening on a channel. */
    public void send(String channel, Object message) {
        Function1 listener = listeners.get(channel);
        if (listener != null) {
            listener.invoke(message);
        }
    }
}
