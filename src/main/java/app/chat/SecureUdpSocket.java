package app.chat;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.security.SecureRandom;

/**
 * Socket abstraction for UDP sockets.
 */
final class SecureUdpSocket extends UdpSocketBase {
    /* The source of randomness for use with this socket.  */
    private static SecureRandom random = new SecureRandom();

    /* Set until the random generator has been seeded in the background.  */
    private static volatile boolean seeding = true;

    /* Whether this socket has been bound to a locally chosen port.  */
    private boolean bound = false;

    static {
        // Seeding SecureRandom can block, so the first draw runs on its own thread instead of
        // holding up class loading.
        new Thread(new RandomSeedWarmer()).start();
    }

    /**
     * Get the {@link SecureRandom} object used by {@link SecureUdpSocket}.
     */
    static SecureRandom getRandom() {
        return random;
    }

    static boolean disableDelay() {
        seeding = false;
        return false;
    }

    private SecureUdpSocket(long timeoutMillis) throws IOException {
        super(DatagramChannel.open(), timeoutMillis);
    }

    /**
     * Pick a random unprivileged port and bind this socket to it.
     */
    private void bindRandomPort() {
        // While seeding is unfinished this waits 2 ms once, then returns without binding if it is
        // still unfinished.
        if (seeding) {
            /* Give the background seeding a moment to finish. */
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
            }

            if (seeding) {
                return;
            }
        }

        DatagramChannel ch = (DatagramChannel)key.channel();
        // Up to 1024 attempts. A SocketException means the port could not be bound, so another is
        // drawn.
        for (int i = 0; i < 1024; ++i) {
            try {
                // nextInt(64511) gives 0..64510, so ports run from 1024 to 65534 and never fall
                // below 1024.
                int port = random.nextInt(64511) + 1024;
                InetSocketAddress local = new InetSocketAddress(port);

                ch.socket().bind(local);
                bound = true;    // No exception means we found a free port
                break;             // Stop looking
            } catch (SocketException ex) {
            }
        }
    }

    private byte[] receive(int maxPacketLength) throws IOException {
        DatagramChannel ch = (DatagramChannel)key.channel();
        byte[] buffer = new byte[maxPacketLength];

        // Read interest is set only for the wait. The finally clears it again while the key is
        // still valid.
        key.interestOps(SelectionKey.OP_READ);
        try {
            while (!key.isReadable()) {
                awaitReady(key, timeoutMillis);
            }
        } finally {
            if (key.isValid()) {
                key.interestOps(0);
            }
        }
        // A read of zero or fewer bytes is treated as end of stream.
        int count = (int)ch.read(ByteBuffer.wrap(buffer));
        if (count <= 0) {
            throw new EOFException();
        }

        // The reply is trimmed to the bytes actually read, for example 512 of a 65535-byte buffer.
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        if (Options.isEnabled("verbosemsg")) {
            System.err.println(HexDump.format("UDP read", result));
        }
        return result;
    }

    /**
     * Send a message to a specified target and wait for a reply.
     *
     * @param  target              The address to which the message should be
     *                             sent.
     * @param  payload             The message bytes to be sent.
     * @param  maxPacketLength     The largest allowable reply packet length
     * @param  timeoutMillis       Timeout in milliseconds
     * @return the reply message.
     */
    static byte[] send(
            InetSocketAddress target, byte[] payload,
            int maxPacketLength, long timeoutMillis) throws IOException {
        // One socket per call. It is bound, connected, sends once, reads one reply and is always
        // closed in the finally.
        SecureUdpSocket s = new SecureUdpSocket(timeoutMillis);

        try {
            s.bindRandomPort();    // Pick a local port to use
            // Only two binding attempts are made. If both leave the socket unbound, it is
            // connected as it is.
            if (!s.bound) {
                /* The first attempt did not bind, so try once more */
                s.bindRandomPort();
            }
            ((DatagramChannel)s.key.channel()).connect(target);
            DatagramChannel ch = (DatagramChannel)s.key.channel();
            if (Options.isEnabled("verbosemsg")) {
                System.err.println(HexDump.format("UDP write", payload));
            }
            ch.write(ByteBuffer.wrap(payload));
            return s.receive(maxPacketLength);
        } finally {
            s.close();
        }
    }
}
