package app.chat;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A channel made non-blocking and registered with a selector of its own; awaitReady waits on that
 * selector for the interest set on the key, for at most the timeout.
 */
class UdpSocketBase {
    SelectionKey key;
    long timeoutMillis;

    UdpSocketBase(SelectableChannel channel, long timeoutMillis) throws IOException {
        channel.configureBlocking(false);
        // Registered with interest set 0, so nothing is waited for until a caller sets the key's
        // interest ops.
        key = channel.register(Selector.open(), 0);
        this.timeoutMillis = timeoutMillis;
    }

    static void awaitReady(SelectionKey key, long timeoutMillis) throws IOException {
        // No key ready after the wait counts as a timeout; a timeout of 0 waits without limit.
        if (key.selector().select(timeoutMillis) == 0) {
            throw new SocketTimeoutException();
        }
    }

    void close() throws IOException {
        // The selector is closed first, then the channel it watched.
        key.selector().close();
        key.channel().close();
    }
}
