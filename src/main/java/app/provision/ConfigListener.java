package app.provision;

import channels.ChannelContext;
import channels.PendingReply;
import events.ReplyHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Sends provisioning events through the sink it was created with, as long as
 * that sink is neither closed nor replaced by a newer one.
 */
public final class ConfigListener implements Function1 {
    public final ChannelContext sink;

    /**
     * Events go out only while this sink is open and still the current one. Otherwise they are
     * dropped.
     */
    @Override
    public final Object invoke(Object event) {
        ReplyHolder replies = sink.replies;
        if (!sink.closed.get() && replies.current.get() == sink) {
            PendingReply pendingReply = replies.pendingReply;
            pendingReply.messenger.send(pendingReply.name, pendingReply.codec.encodeSuccess(event));
        }

        return Unit.INSTANCE;
    }

    public ConfigListener(ChannelContext channelContext) {
        this.sink = channelContext;
    }
}
