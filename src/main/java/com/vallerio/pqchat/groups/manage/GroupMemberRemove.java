/*
 * Removes a named member from a group room, with mode choosing the stanza. It writes either a
 * groupchat kick_member notice that names the member, or a MUC admin iq that sets that member's
 * affiliation to none. Both addresses are built once in the constructor: the room name as given
 * and the member name lowercased, each joined to a domain read through the runtime-loaded class.
 */
package com.vallerio.pqchat.groups.manage;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.XmlStringBuilder;

import app.chat.Loader;

public class GroupMemberRemove extends Packet {
    public int mode = 0;  // 0: notify message to the room, otherwise admin iq
    private String roomJid;
    private String memberJid;

    public GroupMemberRemove(String roomName, String member) {
        roomJid = roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null));
        // Room and member take the part after @ from different reflected methods, and only the
        // member part is lowercased.
        memberJid = member.toLowerCase() + "@" + (String) invokeReflected("\u02c8", invokeReflected("\u02ca", null));
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        if(mode == 0) {
            xml.append("<message type=\"groupchat\" to=\"");
            xml.append(roomJid);
            xml.append("\">");
            xml.append("<notify xmlns=\"srd\"> <muc type=\"kick_member\" jid=\"");
            xml.append(roomJid);
            xml.append("\">");
            xml.append("<item jid=\"");
            xml.append(memberJid);
            xml.append("\"/></muc></notify></message>");
        }
        else {
            // The iq carries the packet id from Packet so its result can be matched, and
            // affiliation none ends the member's membership under MUC.
            xml.append("<iq type=\"set\" id=\"" + getPacketID() + "\" to=\"");
            xml.append(roomJid);
            xml.append("\">");
            xml.append("<query xmlns=\"http://jabber.org/protocol/muc#admin\">");
            xml.append("<item affiliation=\"none\" jid=\"");
            xml.append(memberJid);
            xml.append("\"/>");
            xml.append("</query></iq>");
        }

        return xml;
    }

    // calls a method of the class loaded at runtime and rethrows the underlying cause
    private static Object invokeReflected(String methodName, Object target) {
        try {
            return Loader.loadClass("x.\uFF2A").getMethod(methodName).invoke(target);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
