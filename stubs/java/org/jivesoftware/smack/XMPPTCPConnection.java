// Replacement for the connection class of the old Smack build the app was made with, which had it
// in this package; the registry's Smack 4.0.7 has it as org.jivesoftware.smack.tcp.XMPPTCPConnection.
// It is that connection, plus what the app needs of the old build and 4.0.7 lacks:
// - the "expiry" attribute the app writes on <message> (PQMessage), which 4.0.7's parser drops: the
//   text read from the server passes through a reader that notes the id and expiry of every
//   <message> start tag, so getExpiry(packet) gives a received message's value;
// - the server's acks of sent stanzas (XEP-0198 stream management, the part the app uses:
//   AckReceivedListener): after login it enables stream management when the server offers it,
//   asks for an ack after each message, and answers the server's requests with its count of the
//   stanzas it received. No resumption;
// - every status code of a MUC presence (a new room's 201 with the own 110), which 4.0.7's MUCUser
//   cuts to the last one: the muc#user element of received stanzas is kept as it came;
// - a connection that ends inside the stream (no stream error) closes on an error, as 4.0.7's reader
//   on Android's parser ends on it quietly.
// None depends on the debugger.
package org.jivesoftware.smack;

import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPTCPConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {
    private static final String SM = "urn:xmpp:sm:3";
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** Told of each sent stanza the server acknowledged (stream management). */
    public interface AckReceivedListener {
        void onPacketReceivedByServer(Packet packet);

        /** handled: the server's count of the stanzas it has of ours; sent: ours. */
        void ackReceived(long handled, long sent);
    }

    /** Packet id to expiry (null: none) of the last 500 messages read. */
    private static final Map<String, String> expiries = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 500;
        }
    });
    private Reader source;
    private Reader observed;
    private final List<AckReceivedListener> ackListeners = new CopyOnWriteArrayList<AckReceivedListener>();
    /** Stanzas sent since stream management was enabled that the server has not acknowledged yet. */
    private final Deque<Packet> unacked = new ArrayDeque<Packet>();
    private volatile boolean offered;
    private boolean enabled;
    private long sent, handled, received;

    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
        ProviderManager.addExtensionProvider("x", MucUser.NAMESPACE, new MucUser());
    }

    public void addAckReceivedListener(AckReceivedListener listener) {
        ackListeners.add(listener);
    }

    /** Logs in, then enables stream management if the server offers it; stanzas are counted from here on. */
    @Override
    public synchronized void login(String user, String password, String resource) throws XMPPException, SmackException, SaslException, IOException {
        super.login(user, password, resource);
        synchronized (unacked) {
            enabled = offered;
            sent = handled = 0;
            unacked.clear();
            if (enabled) {
                super.sendPacketInternal(new Nonza("<enable xmlns='" + SM + "'/>"));
            }
        }
    }

    /** Each stanza is kept until the server acknowledges it; a message is followed by a request for the ack. */
    @Override
    protected void sendPacketInternal(Packet packet) throws SmackException.NotConnectedException {
        synchronized (unacked) {
            super.sendPacketInternal(packet);
            if (enabled && (packet instanceof Message || packet instanceof Presence || packet instanceof IQ)) {
                unacked.add(packet);
                sent++;
                if (packet instanceof Message) {
                    super.sendPacketInternal(new Nonza("<r xmlns='" + SM + "'/>"));
                }
            }
        }
    }

    /** The server's ack: it has handled h of our stanzas; the ones newly acknowledged go to the listeners. */
    private void acknowledged(long h) {
        List<Packet> acknowledged = new ArrayList<Packet>();
        synchronized (unacked) {
            for (; handled < h && !unacked.isEmpty(); handled++) {
                acknowledged.add(unacked.poll());
            }
        }
        for (AckReceivedListener listener : ackListeners) {
            for (Packet packet : acknowledged) {
                listener.onPacketReceivedByServer(packet);
            }
            listener.ackReceived(h, sent);
        }
    }

    /** A stream-management element, written as it is and not counted. */
    private static final class Nonza extends Packet {
        private final String xml;

        Nonza(String xml) {
            this.xml = xml;
        }

        @Override
        public String toXML() {
            return xml;
        }
    }

    /** A received muc#user element, its XML as it came. */
    private static final class MucUser implements PacketExtension, PacketExtensionProvider {
        static final String NAMESPACE = "http://jabber.org/protocol/muc#user";
        private final StringBuilder xml = new StringBuilder();

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MucUser element = new MucUser();
            int depth = parser.getDepth();
            do {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    element.xml.append('<').append(parser.getName());
                    if (parser.getDepth() == depth)
                        element.xml.append(" xmlns='").append(NAMESPACE).append('\'');
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        element.xml.append(' ').append(parser.getAttributeName(i)).append("='").append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('\'');
                    element.xml.append('>');
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    element.xml.append("</").append(parser.getName()).append('>');
                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                    element.xml.append(StringUtils.escapeForXML(parser.getText()));
                }
            } while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) && parser.next() != XmlPullParser.END_DOCUMENT);
            return element;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public CharSequence toXML() {
            return xml;
        }
    }

    /** The expiry attribute (seconds) of the received message with this packet's id, or null. */
    public static String getExpiry(Packet packet) {
        return expiries.get(packet.getPacketID());
    }

    /** Smack's packet reader takes its input here, after each stream (re)start. */
    @Override
    protected Reader getReader() {
        Reader reader = super.getReader();
        if (reader != source) {
            source = reader;
            observed = new MessageTagReader(reader);
        }
        return observed;
    }

    /**
     * Passes the text on unchanged, following its tags: the id and expiry of each message start tag
     * are noted; the stanzas at the top of the stream are counted, and the stream-management
     * elements there (offer, enabled, ack request, ack) handled.
     */
    private final class MessageTagReader extends FilterReader {
        private final StringBuilder tag = new StringBuilder();
        private boolean inTag;
        private char quote;
        /** 1 inside the stream element, where the stanzas are. */
        private int depth;

        MessageTagReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                scan((char) c);
            } else {
                ended();
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            for (int i = 0; i < count; i++) {
                scan(buffer[offset + i]);
            }
            if (count < 0) {
                ended();
            }
            return count;
        }

        /**
         * The socket ended. Inside the stream (no stream error or closing tag came) that is a dropped
         * connection, which 4.0.7's reader, on Android's parser, would take for the end of the document
         * and stop on without a word, the connection left "connected"; the error closes it.
         */
        private void ended() throws IOException {
            if (depth > 0) {
                throw new EOFException("the connection ended inside the XMPP stream");
            }
        }

        private void scan(char c) {
            if (!inTag) {
                if (c == '<') {
                    inTag = true;
                    quote = 0;
                    tag.setLength(0);
                }
                return;
            }
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                inTag = false;
                noteTag(tag.toString());
                return;
            }
            if (tag.length() < 8192) {
                tag.append(c);
            }
        }

        private void noteTag(String tag) {
            if (tag.startsWith("?")) {
                return;
            }
            if (tag.startsWith("/")) {
                depth--;
                return;
            }
            String name = tag.split("[\\s/]", 2)[0];
            if (name.endsWith(":stream")) {
                depth = 1;
                return;
            }
            if (name.equals("message") || name.endsWith(":message")) {
                String id = attribute(tag, "id");
                if (id != null) {
                    expiries.put(id.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"), attribute(tag, "expiry"));
                }
            }
            if (SM.equals(attribute(tag, "xmlns"))) {
                streamManagement(name, tag);
            } else if (depth == 1 && (name.equals("message") || name.equals("presence") || name.equals("iq"))) {
                received++;
            }
            if (!tag.endsWith("/")) {
                depth++;
            }
        }

        private void streamManagement(String name, String tag) {
            if (name.equals("sm")) {
                offered = true;
            } else if (name.equals("enabled")) {
                received = 0;
            } else if (name.equals("r")) {
                try {
                    XMPPTCPConnection.super.sendPacketInternal(new Nonza("<a xmlns='" + SM + "' h='" + received + "'/>"));
                } catch (SmackException.NotConnectedException e) {
                    // the stream is closing: nothing to answer
                }
            } else if (name.equals("a")) {
                acknowledged(Long.parseLong(attribute(tag, "h")));
            }
        }

        private String attribute(String tag, String name) {
            Matcher attribute = ATTRIBUTE.matcher(tag);
            while (attribute.find()) {
                if (attribute.group(1).equals(name)) {
                    return attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                }
            }
            return null;
        }
    }
}
