// Stand-in for the Flutter engine's method codec: the stand-in Messenger hands values over in memory,
// so an encoded success envelope is the value itself.
package channels;

public final class Codec {
    public Object encodeSuccess(Object value) {
        return value;
    }
}
