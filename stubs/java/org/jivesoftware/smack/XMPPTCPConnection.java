// Replacement for the connection class of the old Smack build the app was made with, which had it
// in this package; the registry's Smack 4.0.7 has it as org.jivesoftware.smack.tcp.XMPPTCPConnection.
// It is that connection, plus the one thing the old build kept and 4.0.7's parser drops: the
// "expiry" attribute the app writes on <message> (PQMessage). The text read from the server passes
// through a reader that notes the id and expiry of every <message> start tag, so getExpiry(packet)
// gives a received message's value. It does not depend on the debugger.
package org.jivesoftware.smack;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Packet;

public class XMPPTCPConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {
    /** Packet id to expiry (null: none) of the last 500 messages read. */
    private static final Map<String, String> expiries = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 500;
        }
    });
    private Reader source;
    private Reader observed;

    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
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

    /** Passes the text on unchanged, noting the id and expiry of each message start tag. */
    private static final class MessageTagReader extends FilterReader {
        private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
        private final StringBuilder tag = new StringBuilder();
        private boolean inTag;
        private boolean named;
        private char quote;

        MessageTagReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                scan((char) c);
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            for (int i = 0; i < count; i++) {
                scan(buffer[offset + i]);
            }
            return count;
        }

        private void scan(char c) {
            if (!inTag) {
                if (c == '<') {
                    inTag = true;
                    named = false;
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
                if (named) {
                    noteMessage(tag);
                }
                return;
            } else if (!named && (Character.isWhitespace(c) || c == '/')) {
                String name = tag.toString();
                named = true;
                if (!name.equals("message") && !name.endsWith(":message")) {
                    inTag = false; // not a message: skipped
                    return;
                }
            }
            tag.append(c);
            if (tag.length() > 8192) {
                inTag = false;
            }
        }

        private static void noteMessage(CharSequence tag) {
            String id = null;
            String expiry = null;
            Matcher attribute = ATTRIBUTE.matcher(tag);
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                if (attribute.group(1).equals("id")) {
                    id = value.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                } else if (attribute.group(1).equals("expiry")) {
                    expiry = value;
                }
            }
            if (id != null) {
                expiries.put(id, expiry);
            }
        }
    }
}
