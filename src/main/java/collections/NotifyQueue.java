package collections;

import java.util.ArrayDeque;

/** Notifications waiting to be sent, oldest first. */
public final class NotifyQueue extends ArrayDeque<Object> {
}
