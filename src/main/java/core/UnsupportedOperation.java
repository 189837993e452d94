package core;

/** Thrown, or handed back, for a method that is not implemented. */
public final class UnsupportedOperation extends UnsupportedOperationException {
    public UnsupportedOperation(String message) {
        super(message);
    }
}
