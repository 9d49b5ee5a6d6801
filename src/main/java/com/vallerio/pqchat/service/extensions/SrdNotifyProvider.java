/*
 * Smack calls parseExtension at the notify element. Reading the element's content is left to
 * SrdExtension.readContent, whose result becomes the new extension's content.
 */
package com.vallerio.pqchat.service.extensions;

import app.chat.SrdExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** Parses &lt;notify xmlns="srd"&gt; into an SrdExtension. */
public final class SrdNotifyProvider implements PacketExtensionProvider {
    @Override
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new SrdExtension(SrdExtension.readContent(parser));
    }
}
