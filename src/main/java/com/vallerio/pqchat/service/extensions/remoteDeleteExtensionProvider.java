/*
 * Gathers all text up to the element's own closing tag, then reads it as a JSON object and keeps
 * only its "n" string.
 */
package com.vallerio.pqchat.service.extensions;

import app.chat.DeleteCommandExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;del xmlns="srd:cmd"&gt;{"n": payload}&lt;/del&gt; (DeleteCommandExtension's form) into a
 * DeleteCommandExtension carrying the payload; text that is no such JSON gives a null payload.
 */
public final class remoteDeleteExtensionProvider implements PacketExtensionProvider {
    @Override
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Depth is compared so that closing tags of nested elements do not end the loop; text
        // inside those elements is gathered too.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String payload = null;
        try {
            // For the text {"n":"abc"} the payload is "abc"; a JSON object without "n" gives null
            // through optString's fallback.
            payload = new JSONObject(text.toString()).optString("n", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new DeleteCommandExtension(payload);
    }
}
