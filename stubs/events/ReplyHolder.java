// Stand-in for the Flutter engine's event-channel request handler: it answers the Dart side's "listen"
// (a new sink replaces the current one) and "cancel", and tells the stream handler (the sink, or null).
package events;

import channels.ChannelContext;
import channels.MethodHandler;
import channels.PendingReply;
import kotlin.jvm.functions.Function1;
import messages.MethodCall;
import messages.MethodResult;

import java.util.concurrent.atomic.AtomicReference;

public final class ReplyHolder implements MethodHandler {
    public final AtomicReference<ChannelContext> current = new AtomicReference<>();
    public final PendingReply pendingReply;
    public final Function1 streamHandler;

    public ReplyHolder(PendingReply pendingReply, Function1 streamHandler) {
        this.pendingReply = pendingReply;
        this.streamHandler = streamHandler;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        if (call.method.equals("listen")) {
            ChannelContext sink = new ChannelContext(this);
            current.set(sink);
            streamHandler.invoke(sink);
            result.success(null);
        } else if (call.method.equals("cancel")) {
            // Succeeds even with no active sink, unlike Flutter, which answers an error.
            current.set(null);
            streamHandler.invoke(null);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
