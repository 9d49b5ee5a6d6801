/*
 * Writes the presence that joins a group room, in one of two forms. The nickname form joins under
 * the given nickname, asks for no history and adds an empty vCard photo update. The seconds form
 * joins under the current user's lowercased name and asks either for no history or for the last
 * given number of seconds. The room domain is read through the runtime-loaded class on each
 * serialization.
 */
package com.vallerio.pqchat.groups.manage;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.XmlStringBuilder;

import app.chat.Loader;
import app.chat.XmppManager;

public class GroupPresence extends Presence {
    private String roomName;
    /**
     * -1 means no history; any other value, 0 included, is sent as a seconds limit, and the
     * nickname constructor leaves it at -1.
     */
    private int historySeconds = -1;
    private String nickname = null;

    public GroupPresence(String jid, int seconds) {
        super(Type.available);

        this.roomName = jid;
        this.historySeconds = seconds;
    }

    public GroupPresence(String jid, String nickname) {
        super(Type.available);

        this.roomName = jid;
        // Lowercased here once, while the other form lowercases the current user inside toXML.
        this.nickname = nickname.toLowerCase();
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        if(nickname != null) {
            xml.halfOpenElement("presence");
            xml.attribute("to", this.roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null))
                    + "/" + nickname);
            // Opens with the > that closes the half-open presence tag; maxchars 0 asks the room
            // for no past messages.
            xml.append("><x xmlns=\"http://jabber.org/protocol/muc\"><history maxchars=\"0\"/></x>");
            xml.append("<x xmlns=\"vcard-temp:x:update\"><photo/></x>");
            xml.closeElement("presence");
        }
        else {
            xml.append("<presence to=\"");
            xml.append(this.roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null))
                    + "/" + XmppManager.getCurrentUser().toLowerCase());
            xml.append("\">");

            if (historySeconds == -1) {
                xml.append("<x xmlns=\"http://jabber.org/protocol/muc\"><history maxchars=\"0\"/></x>");
            }
            else {
                // For example, 3600 gives <history seconds="3600"/>, the messages of the last
                // hour.
                xml.append("<x xmlns=\"http://jabber.org/protocol/muc\"><history seconds=\"" + String.valueOf(historySeconds) + "\"/></x>");
            }

            xml.append("</presence>");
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
