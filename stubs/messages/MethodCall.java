// Stand-in for the Flutter engine's method call, which no registry here serves: a method name and its arguments.
package messages;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, when the arguments are a map; else null. */
    public Object argument(String key) {
        // Flutter throws ClassCastException for non-map arguments instead.
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
