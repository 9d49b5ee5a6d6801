package app.chat;

import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Receives the groupchat messages of the rooms the user is in (XmppManager.groupMessageListener):
 * member changes announced as &lt;notify xmlns="srd"&gt;&lt;muc type="new_member|kick_member|delete"&gt;,
 * messages with a body, and subject changes.
 */
final class GroupChatPacketListener implements PacketListener {
    private XmppManager manager;

    GroupChatPacketListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public final void processPacket(Packet packet) {
        Message message = (Message) packet;
        String from = message.getFrom();
        if (from == null || from.indexOf("@") < 1) {
            return;
        }
        // The room's local part is the group id.
        String groupId = from.substring(0, from.indexOf("@"));
        PacketExtension notice = message.getExtension("notify", "srd");
        if (notice != null) {
            applyNotice(groupId, notice.toXML().toString());
        } else if (message.getBody() != null) {
            XmppManager.processIncomingMessage(manager, packet, true);
        } else if (message.getSubject() != null && message.getSubject().length() > 0) {
            // A room sends its subject to each member who joins; a room without one sends it empty.
            XmppManager.updateGroupSubject(groupId, message.getSubject());
            manager.refreshUi();
        }
    }

    /** Applies one &lt;muc&gt; notice to the stored group. */
    private void applyNotice(String groupId, String xml) {
        String type = null;
        String member = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("muc".equals(parser.getName())) {
                    type = parser.getAttributeValue(null, "type");
                } else if ("item".equals(parser.getName()) && member == null) {
                    member = parser.getAttributeValue(null, "jid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if ("new_member".equals(type) && member != null && member.indexOf("@") > 0) {
            XmppManager.addGroupMember(manager, groupId, member);
        } else if ("kick_member".equals(type) && member != null && member.indexOf("@") > 0) {
            XmppManager.removeGroupMember(manager, groupId, member);
        } else if ("delete".equals(type)) {
            XmppManager.deactivateGroup(groupId);
            manager.refreshUi();
        }
    }
}
