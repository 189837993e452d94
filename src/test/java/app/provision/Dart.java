/*
 * Stands in for the Flutter side in tests. Each call sends a MethodCall through the activity's
 * messenger with a fresh Dart as its result. It then runs the main looper until one of the three
 * result methods marks the reply done.
 */
package app.provision;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ledscount.mediaplayer.MainActivity;

import kotlin.jvm.functions.Function1;
import messages.MethodCall;
import messages.MethodResult;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the Dart side of Flutter: calls a method through MainActivity's messenger and waits for its reply. */
final class Dart implements MethodResult {
    /**
     * done is volatile so the polling loop sees a reply set on another thread. value and error are
     * written before done, so they are visible once done is.
     */
    volatile boolean done;
    Object value;
    String error;
    boolean notImplemented;

    static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart reply = new Dart();
        activity.messenger.invoke(channel, new MethodCall(method, arguments), reply);
        // Waits up to 20 seconds, idling the main looper on each pass so replies posted there can
        // run; with no reply by then, the test fails.
        for (long end = System.currentTimeMillis() + 20000; !reply.done && System.currentTimeMillis() < end; ) {
            idle();
        }
        if (!reply.done) throw new AssertionError(channel + " " + method + ": no reply");
        return reply;
    }

    /** Listens on ble/events; the returned list fills with the events sent. */
    static List<Object> listen(MainActivity activity) {
        final List<Object> events = new CopyOnWriteArrayList<>();
        activity.messenger.listen("ble/events", new Function1() {
            @Override
            public Object invoke(Object event) {
                return events.add(event);
            }
        }, new Dart());
        return events;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep gives work on other threads time to post its results before the next
            // idle.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void success(Object value) {
        this.value = value;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        this.error = code + ": " + message;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done = true;
    }

    @Override
    public String toString() {
        return notImplemented ? "not implemented" : error != null ? "error " + error : "value " + JSONObject.wrap(value);
    }
}
