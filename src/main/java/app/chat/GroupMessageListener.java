package app.chat;

import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * The media listener of a one-to-one chat (ConversationActivity), and XmppManager's receiver of the
 * groupchat messages of the rooms the user is in: member changes announced as &lt;notify
 * xmlns="srd"&gt;&lt;muc type="new_member|kick_member|delete"&gt;, messages with a body, and subject changes.
 */
public final class GroupMessageListener implements MediaCapture.Listener, PacketListener {
    ConversationActivity activity;
    private XmppManager manager;

    public GroupMessageListener() {
    }

    GroupMessageListener(ConversationActivity activity) {
        this.activity = activity;
    }

    GroupMessageListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onImageDone(CacheEntry entry) {
        if (entry != null) {
            // Media type -1 marks a failed image: its pending row is dropped by matching server id, and the
            // list refreshed.
            if (entry.mediaType == -1) {
                int position = -1;
                for (int i = 0; i < this.activity.messages.size(); i++) {
                    if (this.activity.messages.get(i).serverId != null && this.activity.messages.get(i).serverId.compareTo(entry.serverId) == 0) {
                        position = i;
                        break;
                    }
                }
                if (position != -1) {
                    this.activity.messages.remove(position);
                    this.activity.messageAdapter.notifyDataSetChanged();
                }
                return;
            }
            ConversationActivity.replaceMessage(this.activity, entry);
        }
    }

    @Override
    public final void onError(int code, String description) {
        // Transfer callbacks may arrive off the UI thread, so the error display is posted to it.
        this.activity.runOnUiThread(new TransferErrorNotifier(this, code, description));
    }

    @Override
    public final void onUploadDone(CacheEntry entry) {
        ConversationActivity.replaceMessage(this.activity, entry);
    }

    @Override
    public final void onFileSent(CacheEntry entry) {
        // Media type -2 marks a file whose pending row should go; the last server id match, compared ignoring
        // case, is removed and the list refreshed.
        if (entry.mediaType == -2) {
            int position = -1;
            for (int i = 0; i < this.activity.messages.size(); i++) {
                if (this.activity.messages.get(i).serverId != null && this.activity.messages.get(i).serverId.compareToIgnoreCase(entry.serverId) == 0) {
                    position = i;
                }
            }
            if (position != -1) {
                this.activity.messages.remove(position);
                this.activity.messageAdapter.notifyDataSetChanged();
            }
            return;
        }
        ConversationActivity.replaceMessage(this.activity, entry);
    }

    @Override
    public final void onVideoReady(CacheEntry entry) {
        ConversationActivity.replaceMessage(this.activity, entry);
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
