package app.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A received &lt;notify xmlns="srd"&gt;: in a chat message, a buddy's notice that the vCard changed
 * (SrdPacketListener); in a group message, a member change. The inner XML is kept as it came, so
 * toXML gives the element back whole.
 */
public final class SrdExtension implements PacketExtension {
    private final String content;

    public SrdExtension(String content) {
        this.content = content;
    }

    @Override
    public final String getElementName() {
        return "notify";
    }

    @Override
    public final String getNamespace() {
        return "srd";
    }

    @Override
    public final CharSequence toXML() {
        // content goes in unescaped, because readContent already produced escaped XML.
        return "<notify xmlns=\"srd\">" + content + "</notify>";
    }

    /**
     * Reads the content of the element the parser is on, as XML text, and leaves the parser on
     * that element's end tag.
     */
    public static String readContent(XmlPullParser parser) throws Exception {
        StringBuilder xml = new StringBuilder();
        // On a START_TAG, the matching END_TAG reports the same depth; nested end tags sit deeper.
        // This is how the element's own end is found.
        int depth = parser.getDepth();
        int event = parser.next();
        // END_DOCUMENT ends a truncated element instead of looping forever.
        while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG) {
                xml.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    xml.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                xml.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                xml.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.TEXT) {
                // The parser hands back unescaped values, so text and attributes are escaped
                // again. For example, <a x="1">b&amp;c</a> inside the element comes back as the
                // same string.
                xml.append(StringUtils.escapeForXML(parser.getText()));
            }
            event = parser.next();
        }
        return xml.toString();
    }
}
