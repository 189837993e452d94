// The start example: plays the Dart side of Flutter against MainActivity, started under Robolectric.
// It listens on ble/events, sends each line of a calls file ("channel method {JSON arguments}", where a
// JSON array of numbers stands for bytes) as a method call, and prints each reply and each event.
// Run: mvn -q test -Dtest=Start -Dcalls=example/calls.txt
package app.provision;

import com.ledscount.mediaplayer.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> events = Dart.listen(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three parts keeps the spaces inside the JSON arguments, so
            // "ble start {"name": "A B"}" still parses.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines, lines with only a channel, and lines starting with # are skipped.
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            // Only a JSON object is accepted as arguments; a line without a third part sends null.
            Object arguments = parts.length > 2 ? fromJson(new JSONObject(parts[2])) : null;
            Dart reply = Dart.call(activity, parts[0], parts[1], arguments);
            System.out.println(parts[0] + " " + parts[1] + " -> " + reply);
            // Runs the main looper so that events posted during the call are printed under its
            // reply. They are then cleared so each is printed once.
            Dart.idle();
            for (Object event : events) {
                System.out.println("event " + JSONObject.wrap(event));
            }
            events.clear();
        }
    }

    /**
     * Arrays become byte[], objects become HashMaps converted recursively, and anything else is
     * returned as it is. Each number is cast to a byte, so 255 becomes -1 and 256 becomes 0.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            byte[] bytes = new byte[array.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
            return bytes;
        }
        if (!(json instanceof JSONObject)) return json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) json).get(key)));
        }
        return map;
    }
}
