// Stand-in for the Flutter engine's method-call result: how a handler answers the Dart side.
package messages;

public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
