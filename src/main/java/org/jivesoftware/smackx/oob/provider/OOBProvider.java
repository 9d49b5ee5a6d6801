package org.jivesoftware.smackx.oob.provider;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.oob.OOB;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The OOBProvider is responsible for parsing OOB packet extensions.
 * The results are then wrapped into an OOB instance.
 *
 * @see org.jivesoftware.smackx.oob.OOB
 */
public class OOBProvider implements PacketExtensionProvider {

    public OOBProvider() {
    }

    /**
     * Parses a OOB packet extension off of the packet extension sub-document.
     *
     * @param parser the XML parser, positioned at the start of the OOB extension element.
     * @return an OOB extension, or null if the url or the desc element is missing.
     * @throws IOException if an error occures while parsing the packet
     * @throws org.xmlpull.v1.XmlPullParserException if an error occurs while parsing by the provider
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Text is stored for whichever of url or desc is open.
        boolean done = false;
        String url = null;
        String desc = null;
        boolean urlFound = false;
        boolean descFound = false;

        // Reading stops only at the end tag named "x", the enclosing extension element.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("url".equals(parser.getName())) {
                    urlFound = true;
                    descFound = false;
                }
                else if ("desc".equals(parser.getName())) {
                    urlFound = false;
                    descFound = true;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // An end tag closes the url or desc text, so whitespace after it is not taken.
                urlFound = false;
                descFound = false;
                if ("x".equals(parser.getName())) {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                if (urlFound) {
                    url = parser.getText();
                }
                else if (descFound) {
                    desc = parser.getText();
                }
            }
        }

        // Both parts are required; if either is missing, the result is null instead of a partial
        // OOB.
        if (url != null && desc != null) {
            return new OOB(url, desc);
        };
        
        return null;
    }
}
