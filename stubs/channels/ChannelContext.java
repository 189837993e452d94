// Stand-in for the Flutter engine's event sink: the request handler it belongs to, and whether it is closed.
package channels;

import events.ReplyHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelContext {
    public final ReplyHolder replies;
    public final AtomicBoolean closed = new AtomicBoolean();

    public ChannelContext(ReplyHolder replies) {
        this.replies = replies;
    }
}
