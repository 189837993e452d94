package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Converter {
    private Converter() {
    }

    public static List toList(Collection elements) {
        return new ArrayList<>(elements);
    }
}
