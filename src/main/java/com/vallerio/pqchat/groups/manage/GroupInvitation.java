/*
 * Invites a user to a group room in one of two forms. With a member list or a subject, it writes a
 * direct MUC invite whose reason holds a JSON summary of the group (subject, member ids, owner),
 * escaped for JSON and then for XML. With neither, it writes a groupchat new_member notice that
 * names the invitee. Both addresses are fixed in the constructors from names joined to domains
 * read through the runtime-loaded class.
 */
package com.vallerio.pqchat.groups.manage;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

import app.chat.GroupMember;
import app.chat.Loader;
import app.chat.XmppManager;

public class GroupInvitation extends Message {
    private String roomJid;
    private String inviteeJid;
    /**
     * Left null by the two-argument constructor together with subject, which sends toXML down the
     * notice branch.
     */
    private ArrayList<GroupMember> members = null;
    private String subject = null;

    public GroupInvitation(String roomName, ArrayList<GroupMember> members, String subject, String invitee) {
        this.roomJid = roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null));
        this.members = members;
        this.subject = subject;
        this.inviteeJid = invitee.toLowerCase() + "@" + (String) invokeReflected("\u02c8", invokeReflected("\u02ca", null));
    }

    public GroupInvitation(String roomName, String invitee) {
        this.roomJid = roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null));
        this.inviteeJid = invitee.toLowerCase() + "@" + (String) invokeReflected("\u02c8", invokeReflected("\u02ca", null));
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        if(members != null || subject != null) {
            // String.valueOf turns a null subject into the text null instead of failing.
            String reason = "{\"subject\":\"" + jsonEscape(String.valueOf(subject)) + "\",\"members\":[";
            String memberList = "";
            // The loop starts at index 1, so the first entry is not listed: with jids a, b and c
            // the list becomes "B","C" before the trailing comma is cut.
            for(int i = 1; i < members.size(); i++) {
                GroupMember member = members.get(i);
                // Member ids are uppercased, while the invitee jid is lowercased.
                memberList = memberList + "\"" + jsonEscape(member.jid.toUpperCase()) + "\",";
            }
            // The last comma goes; with no member after the owner there is none.
            if (memberList.length() > 0)
                memberList = memberList.substring(0, memberList.length() - 1);
            // The owner is the current user, uppercased, and is not taken from the member list.
            reason = reason + memberList + "]," + "\"owner\":\"" + jsonEscape(XmppManager.getInstance().getCurrentUser().toUpperCase()) + "\"}";

            xml.halfOpenElement("message");
            xml.optAttribute("to", this.roomJid);
            xml.rightAngelBracket();
            xml.append("<x xmlns=\"http://jabber.org/protocol/muc#user\">");
            xml.append("<invite to=\"");
            xml.append(StringUtils.escapeForXML(this.inviteeJid));
            xml.append("\">");
            xml.append("<reason>");
            // The finished JSON is XML-escaped as a whole, so its quotes become entities inside
            // the reason element.
            xml.append(StringUtils.escapeForXML(reason));
            xml.append("</reason></invite>");
            xml.append("</x>");
            xml.closeElement("message");
        }
        else {
            xml.append("<message type=\"groupchat\" to=\"");
            xml.append(StringUtils.escapeForXML(this.roomJid));
            xml.append("\">");
            xml.append("<notify xmlns=\"srd\"> <muc type=\"new_member\" jid=\"");
            xml.append(StringUtils.escapeForXML(this.roomJid));
            xml.append("\">");
            xml.append("<item jid=\"");
            xml.append(StringUtils.escapeForXML(this.inviteeJid));
            xml.append("\"/></muc></notify></message>");
        }

        return xml;
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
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
