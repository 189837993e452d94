package collections;

import core.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** A map of the given entries, in the order given. */
    public static Map mapOf(KeyValue[] entries) {
        Map map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
