package collections;

import java.util.List;

public final class Arrays {
    private Arrays() {
    }

    public static List asList(Object[] elements) {
        return java.util.Arrays.asList(elements);
    }
}
