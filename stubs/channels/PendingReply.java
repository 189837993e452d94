// Stand-in for the Flutter engine's event channel: the messenger, channel name and codec its events go through.
package channels;

public final class PendingReply {
    public final Messenger messenger;
    public final String name;
    public final Codec codec;

    public PendingReply(Messenger messenger, String name, Codec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
