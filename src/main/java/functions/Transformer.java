package functions;

public interface Transformer {
    Object onValue(Object value);
}
