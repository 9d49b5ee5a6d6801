package com.vallerio.pqchat.service.extensions;

import app.chat.AuthRequestExtension;
import app.chat.SrdExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** Parses &lt;request xmlns="srd"&gt;&lt;authkey/&gt;&lt;/request&gt; (a buddy's key is there for us) into an AuthRequestExtension. */
public final class authKeyRequestProvider implements PacketExtensionProvider {
    @Override
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // The content is read only to move the parser past the element; the result is dropped.
        SrdExtension.readContent(parser);
        return new AuthRequestExtension();
    }
}
