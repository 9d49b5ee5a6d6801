package app.chat;

import android.database.Cursor;
import android.os.AsyncTask;

import com.vallerio.pqchat.PQChat;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the answers to the group queries (GroupQuery) and brings the local groups in line with the
 * server. Other IQ results pass by.
 * - srd:muc:user:rooms, asked once per install at login, lists the rooms where the user has an
 *   affiliation: {@code <query xmlns="srd:muc:user:rooms"><item jid="g…@<muc>"
 *   affiliation="owner|admin|member" subject="…"/>…</query>}. Their members are then asked for,
 *   one room at a time (GroupQueryQueue).
 * - srd:muc:room:members, from a room: {@code <query xmlns="srd:muc:room:members" subject="…">
 *   <item jid="alice@<host>" affiliation="owner"/>…</query>}. A group not stored yet is stored and
 *   joined (GroupCreateTask), a stored one gets the members it lacks; then the subject (Base64 of
 *   the encrypted name) is stored and the next room is asked for.
 * The work runs on AsyncTask's serial executor, in that order.
 */
final class IqResultListener implements PacketListener {
    static final String ROOMS = "srd:muc:user:rooms";
    static final String MEMBERS = "srd:muc:room:members";

    static {
        ProviderManager.addIQProvider("query", ROOMS, new GroupsResult.Provider());
        ProviderManager.addIQProvider("query", MEMBERS, new GroupsResult.Provider());
    }

    private XmppManager manager;
    private GroupQueryQueue queue;

    IqResultListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public final void processPacket(Packet packet) {
        // Only the two registered replies parse to GroupsResult; every other packet is ignored.
        if (!(packet instanceof GroupsResult)) {
            return;
        }
        final GroupsResult result = (GroupsResult) packet;
        // The serial executor keeps replies in arrival order and behind any GroupCreateTask
        // already queued.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (ROOMS.equals(result.namespace)) {
                    queryMembers(result);
                } else {
                    storeGroup(result);
                }
            }
        });
    }

    private void queryMembers(GroupsResult rooms) {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        for (String[] item : rooms.items) {
            groups.add(new GroupInfo(localPart(item[0])));
        }
        // An empty rooms reply leaves any earlier queue in place; otherwise a new queue replaces
        // it.
        if (!groups.isEmpty()) {
            queue = new GroupQueryQueue(groups);
        }
    }

    private void storeGroup(GroupsResult room) {
        // The group id is the local part of the room's address, so g1@muc gives g1.
        final String groupId = localPart(room.getFrom());
        // Stays empty when no item is an owner; with several owners, the last one wins.
        String owner = "";
        ArrayList<GroupMember> members = new ArrayList<>();
        ArrayList<String> memberJids = new ArrayList<>();
        for (String[] item : room.items) {
            String user = localPart(item[0]).toLowerCase();
            if ("owner".equals(item[1])) {
                owner = user;
            }
            // The current user is added by GroupCreateTask, or is there already.
            if (user.compareToIgnoreCase(XmppManager.getCurrentUser()) != 0) {
                members.add(new GroupMember(user));
                memberJids.add(item[0]);
            }
        }
        Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, new String[] {"_id"}, "(_pqid = ?)", new String[] {groupId}, null);
        boolean stored = cursor.getCount() > 0;
        cursor.close();
        if (!stored) {
            manager.new GroupCreateTask(groupId, members, owner).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            for (String jid : memberJids) {
                // Every listed member except the current user is passed on, whether already stored
                // or not.
                XmppManager.addGroupMember(manager, groupId, jid);
            }
        }
        final String subject = room.subject;
        // A missing or empty subject leaves the stored subject as it is.
        if (subject != null && subject.length() > 0) {
            // Queued after GroupCreateTask, so the row exists by then.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    XmppManager.updateGroupSubject(groupId, subject);
                    if (manager.groupListener != null) {
                        manager.groupListener.onChanged();
                    }
                }
            });
        }
        // The next room is asked for only after this reply is handled; without a queue, nothing
        // follows.
        if (queue != null) {
            queue.advance();
        }
    }

    /**
     * The text before the first '@', or the whole string when there is none; alice@host gives
     * alice, and null gives "null".
     */
    private static String localPart(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        return at < 0 ? String.valueOf(jid) : jid.substring(0, at);
    }

    /** Either reply: its namespace, the room's subject (members only) and items {jid, affiliation, subject}. */
    static final class GroupsResult extends IQ {
        String namespace;
        String subject;
        ArrayList<String[]> items = new ArrayList<>();

        @Override
        public final CharSequence getChildElementXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("query").xmlnsAttribute(namespace).optAttribute("subject", subject).rightAngelBracket();
            for (String[] item : items) {
                xml.halfOpenElement("item").attribute("jid", item[0]).optAttribute("affiliation", item[1]).optAttribute("subject", item[2]).closeEmptyElement();
            }
            return xml.closeElement("query");
        }

        static final class Provider implements IQProvider {
            @Override
            public final IQ parseIQ(XmlPullParser parser) throws Exception {
                GroupsResult result = new GroupsResult();
                result.namespace = parser.getNamespace();
                result.subject = parser.getAttributeValue("", "subject");
                // Reading stops only at the end tag at the query's own depth, so end tags of
                // nested items do not stop it.
                int depth = parser.getDepth();
                while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // Each item is {jid, affiliation, subject}; an absent attribute is stored
                        // as null.
                        result.items.add(new String[] {parser.getAttributeValue("", "jid"),
                                parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "subject")});
                    }
                }
                return result;
            }
        }
    }
}
