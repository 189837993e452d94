package app.provision;

import channels.ChannelContext;
import channels.PendingReply;
import events.ReplyHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends provisioning events through the sink it was created with, as long as
 * that sink is neither closed nor replaced by a newer one.
 */
public final class ConfigListener implements Function1 {
    public final ChannelContext sink;

    @Override
    public final Object invoke(Object value) {
        Map<String, ? extends Object> event = (Map<String, ? extends Object>)value;
        ChannelContext channelContext = this.sink;
        ReplyHolder replies = channelContext.replies;
        if (!channelContext.closed.get() && ((AtomicReference)replies.current).get() == channelContext) {
            PendingReply pendingReply = (PendingReply)replies.pendingReply;
            pendingReply.messenger.send(pendingReply.name, pendingReply.codec.encodeSuccess(event));
        }

        return Unit.INSTANCE;
    }

    public ConfigListener(ChannelContext channelContext) {
        this.sink = channelContext;
    }
}
