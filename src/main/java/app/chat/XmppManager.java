/*
 * Keeps one XMPP connection for the whole process and moves chat data between it and the local
 * content providers. ConnectTask builds a fresh connection, registers the listeners and the SASL
 * choice, and opens the socket. LoginTask logs in with a password derived from a stored salt,
 * installs a privacy list, sets up roster and chat-marker handling, and then sends presence.
 * Outgoing messages are stored first and then queued as Dispatchable jobs, which encrypt and send
 * once a drain finds the connection logged in. Incoming messages are deduplicated, unwrapped,
 * decrypted and stored, and acks and markers update stored statuses.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.conversation.PQMessage;
import com.vallerio.pqchat.groups.manage.GroupPresence;
import com.vallerio.pqchat.groups.manage.GroupQuery;
import com.vallerio.pqchat.service.extensions.authKeyRequestProvider;
import com.vallerio.pqchat.service.extensions.remoteDeleteExtensionProvider;
import com.vallerio.pqchat.service.extensions.SrdNotifyProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPTCPConnection;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLScramSHA256Mechanism;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatmarkers.ChatMarker;
import org.jivesoftware.smackx.chatmarkers.ChatMarkerExtension;
import org.jivesoftware.smackx.chatmarkers.ChatMarkerListener;
import org.jivesoftware.smackx.chatmarkers.ChatMarkerManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.oob.OOB;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every static helper that sends goes through INSTANCE's connection, so when ConnectTask replaces
 * that connection, every caller uses the new one at once.
 */
public final class XmppManager {

    /**
     * Input to the loop in applyDefaultNickname that forms a preference name; it is read by index,
     * so changing any entry or its length changes the name looked up.
     */
    private static final byte[] KEY_BYTES = {48, 17, 109, 74, 0};
    /**
     * Local part of the signed-in account, loaded in the constructor or set through
     * setCurrentUser. It is the login user name, the outgoing from address, and the value compared
     * case-insensitively against group members to detect changes to the user's own membership.
     */
    static String currentUser = "";
    /**
     * Replaced, never reused, when ConnectTask builds a new one; callers check isConnected and
     * isAuthenticated themselves, and anything registered straight on an old object does not carry
     * over.
     */
    public XMPPTCPConnection connection;
    /**
     * Static, so the same roster listener object is added to each new connection's roster at
     * login.
     */
    private static RosterChangeListener rosterListener = new RosterChangeListener();
    GroupListener groupListener;
    /**
     * Set once doLogin passes its checks, and cleared in LoginTask.onPostExecute. It stops a
     * second login on the same connection and stops ConnectTask from closing a connection whose
     * login is still under way.
     */
    boolean loggingIn = false;
    public boolean reconnectRequested = false;
    /**
     * Id of the chat now on screen: a contact's local part for one-to-one chats or a group id;
     * null when no chat is open. processIncomingMessage compares it case-insensitively to choose
     * its listener call.
     */
    public String activeChatJid = null;
    /**
     * True from the moment connect() starts a ConnectTask until that task's onPostExecute, so a
     * later connect() call does not start another task while one is pending.
     */
    private boolean connecting = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * These listener objects are created once per manager and added again to each new connection;
     * ConnectTask takes them off the old connection first, so a packet reaches one copy of each.
     */
    ConnectionEventListener connListener = new ConnectionEventListener(this);
    PingResponder pingResponder = new PingResponder(this);
    ConferenceErrorListener iqErrorListener = new ConferenceErrorListener(this);
    IqResultListener iqResultListener = new IqResultListener(this);
    PresenceListener presenceListener = new PresenceListener(this);
    SrdPacketListener srdNotifyListener = new SrdPacketListener(this);
    AuthKeyRequestListener authKeyRequestListener = new AuthKeyRequestListener(this);
    ChatMessageListener chatMessageListener = new ChatMessageListener(this);
    CommandPacketListener groupCommandListener = new CommandPacketListener(this);
    GroupMessageListener groupMessageListener = new GroupMessageListener(this);
    GroupInviteListener normalMessageListener = new GroupInviteListener(this);
    OneToOneMessageListener oneToOneMessageListener = new OneToOneMessageListener(this);
    private boolean notifyEnabled = false;
    /**
     * Chat screen callback; every use is behind a null check, so nothing is reported while it is
     * unset.
     */
    public ChatEventListener statusListener;
    public ConnectionStateListener connectionListener;
    /**
     * Created on the first connection and then added again to each new one.
     */
    PacketAckListener ackListener = null;
    /**
     * Send jobs waiting for a logged-in connection; a job stays in the list until a drain finds it
     * finished. Changes happen under the INSTANCE monitor.
     */
    private ArrayList<Dispatchable> pendingTasks = new ArrayList<Dispatchable>();
    /**
     * Input to the loop in LoginTask.doLogin that forms the preference name under which the login
     * salt is stored.
     */
    private static final byte[] encodedKey = {32, -63, 19, -8, 0};
    public SdkInfo messageHandler;
    /**
     * Created when the class is first loaded; the constructor reads the application context, so
     * that context must already exist at that point.
     */
    private static XmppManager INSTANCE = new XmppManager();
    /**
     * Makes a drain that starts while another drain is running return at once; it is reset in a
     * finally block.
     */
    private static Boolean syncInProgress = false;

    /**
     * Clears _is_active on the first group row whose _pqid equals groupId. An unknown group, or
     * one already inactive, leads to no update, so repeated calls write at most once.
     */
    static void deactivateGroup(String groupId) {
        String[] projection = {"_id", "_is_active"};
        int rowId = -1;
        int active = 0;
        // The id goes through DatabaseUtils.sqlEscapeString before it is joined into the selection
        // text, so a quote inside it is escaped and does not end the string literal.
        String selection = "(_pqid = " + DatabaseUtils.sqlEscapeString(String.valueOf(groupId)) + ")";
        Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, projection, selection, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            active = cursor.getInt(cursor.getColumnIndex("_is_active"));
        }
        cursor.close();
        if (rowId != -1 && active == 1) {
            ContentValues values = new ContentValues();
            values.put("_is_active", Integer.valueOf(0));
            Uri uri = Uri.parse(GroupContract.CONTENT_URI + "/" + rowId);
            PQChat.getContext().getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * The incoming subject is Base64 without line wraps and salted-encrypted with the secure key;
     * it is decrypted before it is stored, so the table holds readable text. An unknown group
     * leaves the table untouched.
     */
    static void updateGroupSubject(String groupId, String encodedSubject) {
        String[] projection = {"_id"};
        int rowId = -1;
        String selection = "(_pqid = " + DatabaseUtils.sqlEscapeString(String.valueOf(groupId)) + ")";
        Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, projection, selection, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        if (rowId != -1) {
            byte[] secureKey = PQChatCrypto.SecureKey();
            // With no secure key the stored subject becomes an empty string instead of the
            // encrypted text.
            String subject = secureKey != null
                    ? new String(PQChatCrypto.SaltedDecrypt(secureKey, Base64.decode(encodedSubject, Base64.NO_WRAP))) : "";
            ContentValues values = new ContentValues();
            values.put("_subject", subject);
            Uri uri = Uri.parse(GroupContract.CONTENT_URI + "/" + rowId);
            PQChat.getContext().getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * The status codes come from the callers: 1 when the server acknowledges a sent message, and
     * 2, 3 or 4 for received, displayed or acknowledged chat markers. serverId is the message's
     * packet id, and from is the sender of the marker, or the packet's from for a server ack.
     */
    static void applyMessageStatus(XmppManager manager, String serverId, int status, String from) {
        String[] projection = {"_id", "_expiry", "_status", "_server_id", "_time_id", "_time"};
        int rowId = -1;
        int deliveryId = -1;
        long expiry = -1L;
        JSONArray deliveryIds = null;
        if (from != null) {
            // Keeps the resource after the last slash, which for a room occupant is the member
            // name; without a slash, lastIndexOf gives -1 and the whole string is kept.
            from = from.substring(from.lastIndexOf("/") + 1, from.length());
        }
        // Every conversation row is read and walked from the last row backward, so the newest row
        // with this server id is the one updated.
        Cursor cursor = PQChat.getContext().getContentResolver().query(ConversationProvider.CONTENT_URI, projection, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {
                if (cursor.getString(cursor.getColumnIndex("_server_id")).compareToIgnoreCase(serverId) == 0) {
                    try {
                        // _time_id holds either a JSON array of delivery row ids or a single id; a
                        // value that does not parse as an array is read as an int instead.
                        deliveryIds = new JSONArray(cursor.getString(cursor.getColumnIndex("_time_id")));
                    } catch (JSONException e) {}
                    if (deliveryIds == null) {
                        deliveryId = cursor.getInt(cursor.getColumnIndex("_time_id"));
                    }
                    rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    expiry = cursor.getLong(cursor.getColumnIndex("_expiry"));
                    // Stored expiry is a relative number of seconds; once the message is displayed
                    // it becomes an absolute time in ms: expiry 30 at now T gives T + 30000. One
                    // made absolute already (another member displayed it) is past the message's time.
                    if (expiry != -1L && status == 3 && expiry < cursor.getLong(cursor.getColumnIndex("_time"))) {
                        expiry = Calendar.getInstance().getTimeInMillis() + 1000L * expiry;
                    }
                    break;
                }
                cursor.moveToPrevious();
            }
        }
        cursor.close();
        // For a group message, the match is the delivery row whose _xmpp_id equals the marker's
        // sender and whose _id is in the array. Example: _time_id [12,15] and a marker from
        // g1@rooms/bob give from bob; if bob's delivery row has _id 15, deliveryId becomes 15.
        if (deliveryIds != null) {
            String[] deliveryProjection = {"_id", "_xmpp_id"};
            Cursor deliveries = PQChat.getContext().getContentResolver().query(DeliveryContract.CONTENT_URI, deliveryProjection, null, null, null);
            if (deliveries.getCount() > 0) {
                deliveries.moveToLast();
                while (!deliveries.isBeforeFirst()) {
                    String xmppId = deliveries.getString(deliveries.getColumnIndex("_xmpp_id"));
                    if (from != null && xmppId.compareToIgnoreCase(from) == 0) {
                        for (int i = 0; i < deliveryIds.length(); i++) {
                            int deliveryRowId = -1;
                            try {
                                deliveryRowId = deliveryIds.getInt(i);
                            } catch (JSONException e) {}
                            if (deliveryRowId == deliveries.getInt(deliveries.getColumnIndex("_id"))) {
                                deliveryId = deliveryRowId;
                                // Moving to the first row before the moveToPrevious below leaves
                                // the cursor before the first row, which ends the outer loop; the
                                // break only ends the loop over the array.
                                deliveries.moveToFirst();
                                break;
                            }
                        }
                    }
                    deliveries.moveToPrevious();
                }
            }
            deliveries.close();
        }
        // With no delivery id found, only the expiry is written and the per-recipient status keeps
        // its old value.
        if (rowId != -1) {
            if (deliveryId != -1) {
                AppUtils.updateMessageStatus(PQChat.getContext(), rowId, deliveryId, status, Calendar.getInstance().getTimeInMillis());
            }
            Uri uri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + rowId);
            ContentValues values = new ContentValues();
            values.put("_expiry", Long.valueOf(expiry));
            PQChat.getContext().getContentResolver().update(uri, values, null, null);
        }
        // The listener is told once the row is written (a chat that opens meanwhile loads it), even
        // when no stored row matched; expiry is then still -1.
        if (manager.statusListener != null) {
            manager.statusListener.onTimestampUpdated(serverId, status, expiry);
        }
    }

    /**
     * memberJid must contain an @, and only its local part is stored and compared. A member
     * already listed, compared case-insensitively, leaves the row unchanged; otherwise the member
     * is appended, a new group avatar is started and the list is written.
     */
    static void addGroupMember(XmppManager manager, String groupId, String memberJid) {
        String member = memberJid.substring(0, memberJid.indexOf("@"));
        String[] projection = {"_id", "_members"};
        int rowId = 0;
        String membersJson = null;
        String selection = "(_pqid = " + DatabaseUtils.sqlEscapeString(String.valueOf(groupId)) + ")";
        Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, projection, selection, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            membersJson = cursor.getString(cursor.getColumnIndex("_members"));
        }
        cursor.close();
        if (membersJson != null && rowId != -1) {
            JSONArray members = null;
            try {
                members = new JSONArray(membersJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (members != null) {
                boolean found = false;
                for (int i = 0; i < members.length(); i++) {
                    String entry = null;
                    try {
                        entry = members.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (entry != null && entry.compareToIgnoreCase(member) == 0) {
                        found = true;
                        break;
                    }
                }
                // The avatar list holds the pictures of all listed members who are known contacts
                // with an avatar, the new member included.
                if (!found) {
                    members.put(member);
                    ArrayList<Bitmap> avatars = new ArrayList<>();
                    for (int i = 0; i < members.length(); i++) {
                        try {
                            Contact contact = ContactLookup.find(members.getString(i));
                            if (contact != null && contact.avatar != null) {
                                avatars.add(contact.avatar);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The group avatar file lives in private storage under the group id;
                    // ProfilePhotoLoader gets the avatar list and a BitmapFileWriter for that
                    // file.
                    File file = AppUtils.getPrivateFile(PQChat.getContext(), groupId);
                    new ProfilePhotoLoader(PQChat.getContext(), new BitmapFileWriter(manager, avatars, file));
                    ContentValues values = new ContentValues();
                    values.put("_members", members.toString());
                    // When the member added is the signed-in user, the group becomes active again.
                    if (member.compareToIgnoreCase(currentUser) == 0) {
                        values.put("_is_active", Integer.valueOf(1));
                    }
                    Uri uri = Uri.parse(GroupContract.CONTENT_URI + "/" + rowId);
                    PQChat.getContext().getContentResolver().update(uri, values, null, null);
                }
            }
        }
    }

    /**
     * Handles one chat or groupchat message. It reports any chat state, drops messages without a
     * body and ones already stored, unwraps and decrypts the content, stores it with status 2,
     * raises a notification when no activity is shown, and routes the result to the chat screen.
     * isGroup decides how the sender and group id come out of the from address.
     */
    static void processIncomingMessage(XmppManager manager, Packet packet, boolean isGroup) {
        try {
            Message message = (Message) packet;
            Context context = PQChat.getContext();
            // A chat-state extension is reported even when the message has no body, to a listener
            // that is set.
            PacketExtension stateExtension = message.getExtension("http://jabber.org/protocol/chatstates");
            if (stateExtension != null && manager.statusListener != null) {
                String bareFrom = StringUtils.parseBareAddress(message.getFrom());
                ChatState state = ChatState.valueOf(stateExtension.getElementName());
                manager.statusListener.onChatStateChanged(bareFrom, state);
            }
            // A message without a body ends here, after any chat-state report.
            if (message.getBody() != null) {
                int encryptionMode = 0;
                String url = null;
                String description = null;
                // Media links are read straight out of the packet's XML text between <url> and
                // <desc>.
                if (packet.toString().contains("<url>")) {
                    // Only &quot; is unescaped in the url, which lets the JSON envelope inside it
                    // parse; without a <url> element, url stays null and the body is used.
                    String xml = packet.toString();
                    url = xml.substring(xml.indexOf("<url>") + 5, xml.indexOf("</url>")).replace("&quot;", "\"");
                    description = xml.substring(xml.indexOf("<desc>") + 6, xml.indexOf("</desc>"));
                }
                String packetId = message.getPacketID();
                String[] projection = {"_server_id"};
                // A packet id already stored as a _server_id marks a duplicate, which is dropped
                // without another notification or listener call.
                String selection = "(_server_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(packetId)) + ")";
                Cursor cursor = PQChat.getContext().getContentResolver().query(ConversationProvider.CONTENT_URI, projection, selection, null, null);
                boolean known = cursor.getCount() > 0;
                cursor.close();
                if (!known) {
                    String from = message.getFrom();
                    String groupId = null;
                    String sender;
                    // One-to-one: alice@host/res gives the sender alice. Group: g1@rooms/bob gives
                    // the group id g1 and the sender bob, the occupant resource. Both forms need
                    // an @.
                    if (!isGroup) {
                        sender = from.substring(0, from.indexOf("@"));
                    } else {
                        groupId = from.substring(0, from.indexOf("@"));
                        sender = from.substring(from.lastIndexOf("/") + 1, from.length());
                    }
                    int mediaType = 0;
                    String content = null;
                    JSONObject envelope = null;
                    // The media codes 1 audio, 2 image, 3 video and 5 file match the mediaType
                    // values used when sending; an unknown description leaves 0.
                    if (url == null) {
                        content = message.getBody().replace("&quot;", "\"");
                    } else if (description != null) {
                        if (description.compareToIgnoreCase("audio") == 0) {
                            mediaType = 1;
                        } else if (description.compareToIgnoreCase("image") == 0) {
                            mediaType = 2;
                        } else if (description.compareToIgnoreCase("video") == 0) {
                            mediaType = 3;
                        } else if (description.compareToIgnoreCase("file") == 0) {
                            mediaType = 5;
                        }
                        // A url without a <desc> element leaves content null, so nothing is
                        // stored.
                        content = url;
                    }
                    // Content of two characters or fewer is never stored. Content that is not JSON
                    // keeps its raw text and is still Base64-decoded and decrypted below.
                    if (content != null && content.length() > 2) {
                        try {
                            envelope = new JSONObject(content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (envelope != null) {
                            try {
                                // Content is cleared first, so an envelope with neither n nor q
                                // leaves nothing to decrypt or store. n selects mode 0 and q mode
                                // 1, the same keys MessageSender writes around media links.
                                content = null;
                                if (envelope.has("n")) {
                                    encryptionMode = 0;
                                    content = envelope.getString("n");
                                } else if (envelope.has("q")) {
                                    encryptionMode = 1;
                                    content = envelope.getString("q");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Object crypto;
                        try {
                            // A class loaded by name gives an object through a static no-argument
                            // method; that object is then given the context and asked for key
                            // material. A failure inside an invoked method is rethrown as its
                            // cause and leaves unchecked through the outer catch.
                            crypto = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        try {
                            Object[] args = {context};
                            Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(crypto, args);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        try {
                            Object storageKey;
                            try {
                                storageKey = Loader.loadClass("x.\u144a").getMethod("\u02be", null).invoke(crypto, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            // Without a key from the helper, or without content, decryption is
                            // skipped and the content passes on unchanged.
                            if (storageKey != null && content != null) {
                                byte[] cipher = Base64.decode(content, Base64.NO_WRAP);
                                if (!isGroup) {
                                    byte[] plain;
                                    // One-to-one mode 1 decrypts with decryptForUser for the
                                    // signed-in user; mode 0 uses Decrypt with the key that the
                                    // helper returned.
                                    if (encryptionMode != 0) {
                                        byte[] pqKey;
                                        try {
                                            pqKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(crypto, null);
                                        } catch (Throwable e) {
                                            throw e.getCause();
                                        }
                                        plain = PQChatCrypto.decryptForUser(pqKey, currentUser, cipher);
                                    } else {
                                        byte[] storageKeyBytes;
                                        try {
                                            storageKeyBytes = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02be", null).invoke(crypto, null);
                                        } catch (Throwable e) {
                                            throw e.getCause();
                                        }
                                        plain = PQChatCrypto.Decrypt(storageKeyBytes, cipher);
                                    }
                                    content = new String(plain);
                                } else {
                                    // Group messages always use decryptForUser with the
                                    // lower-cased user name, whatever the envelope mode; if the
                                    // helper gives no key, the content stays as received.
                                    String user = currentUser.toLowerCase();
                                    Object groupKey;
                                    try {
                                        groupKey = Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(crypto, null);
                                    } catch (Throwable e) {
                                        throw e.getCause();
                                    }
                                    if (groupKey != null) {
                                        byte[] pqKey;
                                        try {
                                            pqKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(crypto, null);
                                        } catch (Throwable e) {
                                            throw e.getCause();
                                        }
                                        content = new String(PQChatCrypto.decryptForUser(pqKey, user, cipher));
                                    }
                                }
                            }
                        } catch (app.chat.CodecException e) {
                            // A decryption failure is only printed, and content keeps the value it
                            // had before the attempt.
                            e.printStackTrace();
                        } catch (app.chat.CryptoAuthException e) {
                            e.printStackTrace();
                        } catch (app.chat.ReadException e) {
                            e.printStackTrace();
                        }
                        if (content != null) {
                            // Decrypted text is JSON with the message under d (the sender also
                            // puts the packet id under i); text that does not parse is stored as
                            // it is.
                            JSONObject payload = null;
                            try {
                                payload = new JSONObject(content);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (payload != null) {
                                try {
                                    content = payload.getString("d");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            long expiry = -1L;
                            // The expiry is a string read from the packet through
                            // XMPPTCPConnection.getExpiry and parsed as a long; -1 marks a message
                            // that does not expire. A value that is not a number is not caught
                            // here.
                            if (XMPPTCPConnection.getExpiry(packet) != null) {
                                expiry = Long.parseLong(XMPPTCPConnection.getExpiry(packet));
                            }
                            // Stored as incoming (0) with status 2; groupId is null for one-to-one
                            // messages. The returned handle gives the row id and time id passed to
                            // the listener.
                            ByteUtil stored = AppUtils.insertMessage(context, content, sender, 0, packetId, mediaType, 2, expiry, groupId);
                            // A notification is shown only while no activity of the app is on
                            // screen.
                            if (((PQChat) context).activityCount == 0) {
                                MessageNotifier.show(context);
                            }
                            if (manager.statusListener != null) {
                                // With no chat open, the listener gets sentinel values (-1 ids,
                                // null text) as a prompt to refresh. A message for the open chat
                                // gets full details, and one for another chat gives no listener
                                // call.
                                if (manager.activeChatJid == null) {
                                    manager.statusListener.onMessageReceived(-1, -1, null, null, -1, null, -1L);
                                    return;
                                }
                                if (isGroup) {
                                    if (groupId.compareToIgnoreCase(manager.activeChatJid) == 0) {
                                        manager.statusListener.onMessageReceived(stored.id, stored.timeId, content, sender, mediaType, packetId, expiry);
                                        return;
                                    }
                                } else if (sender.compareToIgnoreCase(manager.activeChatJid) == 0) {
                                    manager.statusListener.onMessageReceived(stored.id, stored.timeId, content, sender, mediaType, packetId, expiry);
                                    return;
                                }
                            } else if (isGroup && PQChat.instance != null) {
                                // With no chat listener, a group message refreshes the main screen
                                // on its UI thread; a one-to-one message then triggers no refresh
                                // here.
                                Main main = PQChat.instance;
                                main.runOnUiThread(new MainRefreshTask(main));
                            }
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * memberJid must contain an @. The member list is rewritten without any entry equal to the
     * member's local part, compared case-insensitively, so duplicates go too. _is_active is
     * cleared when that member is the signed-in user, and the group avatar is then rebuilt from
     * those who remain.
     */
    static void removeGroupMember(XmppManager manager, String groupId, String memberJid) {
        String member = memberJid.substring(0, memberJid.indexOf("@"));
        String[] projection = {"_id", "_members"};
        int rowId = 0;
        String membersJson = null;
        String selection = "(_pqid = " + DatabaseUtils.sqlEscapeString(String.valueOf(groupId)) + ")";
        Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, projection, selection, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            membersJson = cursor.getString(cursor.getColumnIndex("_members"));
        }
        cursor.close();
        if (membersJson != null && rowId != -1) {
            JSONArray members = null;
            try {
                members = new JSONArray(membersJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Entries that fail to read are dropped from the new list along with the removed
            // member.
            JSONArray remaining = new JSONArray();
            if (members != null) {
                for (int i = 0; i < members.length(); i++) {
                    String entry = null;
                    try {
                        entry = members.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (entry != null && entry.compareToIgnoreCase(member) != 0) {
                        remaining.put(entry);
                    }
                }
                ArrayList<Bitmap> avatars = new ArrayList<>();
                for (int i = 0; i < remaining.length(); i++) {
                    try {
                        Contact contact = ContactLookup.find(remaining.getString(i));
                        if (contact != null && contact.avatar != null) {
                            avatars.add(contact.avatar);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ContentValues values = new ContentValues();
                values.put("_members", remaining.toString());
                if (member.compareToIgnoreCase(currentUser) == 0) {
                    values.put("_is_active", Integer.valueOf(0));
                }
                Uri uri = Uri.parse(GroupContract.CONTENT_URI + "/" + rowId);
                PQChat.getContext().getContentResolver().update(uri, values, null, null);
                File file = AppUtils.getPrivateFile(PQChat.getContext(), groupId);
                // When the signed-in user is the one removed, the avatar goes through
                // ProfilePhotoLoader and the method returns without refreshUi; for anyone else it
                // is composed here, written as PNG at full quality, and the UI is refreshed.
                if (member.compareToIgnoreCase(currentUser) == 0) {
                    new ProfilePhotoLoader(PQChat.getContext(), new BitmapFileWriter(manager, avatars, file));
                    return;
                }
                Bitmap bitmap = GroupAvatarBuilder.composeAvatar(PQChat.getContext(), avatars);
                if (bitmap != null) {
                    try {
                        FileOutputStream stream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                    } catch (IOException e) {}
                } else {
                    // When composeAvatar gives no bitmap, the old avatar file is deleted.
                    AppUtils.eraseFile(file);
                }
                manager.refreshUi();
            }
        }
    }

    /**
     * Sends the group query only while flag a6 in preference file a1 is true, which is its
     * default. The flag is set false and committed before sending, and the send result is not
     * checked, so the query goes out at most once while the flag stays false.
     */
    static void requestInitialGroups() {
        Context context = PQChat.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("a6", true)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("a6", false);
            editor.commit();
            sendPacket(new GroupQuery("", 2));
        }
    }

    /**
     * Runs once, from the INSTANCE initializer. SmackAndroid.init prepares Smack before any
     * connection exists, and the saved user name is loaded so that connect() has a user to log in
     * with.
     */
    private XmppManager() {
        Context ctx = PQChat.getContext();
        SmackAndroid.init(ctx);
        prefs = ctx.getSharedPreferences("a1", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        currentUser = AppUtils.loadSaltedString();
    }

    /**
     * Disconnects the current connection when the manager is collected; any failure, a null
     * connection included, is only printed.
     */
    @Override
    protected final void finalize() {
        try {
            this.connection.disconnect();
            super.finalize();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the main screen on its UI thread when it exists, then calls onConnectionClosed on
     * the chat listener; removeGroupMember calls it after changing members.
     */
    final void refreshUi() {
        if (PQChat.instance != null) {
            Main main = PQChat.instance;
            main.runOnUiThread(new MainRefreshTask(main));
        }
        if (this.statusListener != null) {
            this.statusListener.onConnectionClosed();
        }
    }

    public static XmppManager getInstance() {
        return INSTANCE;
    }

    public static void setCurrentUser(String user) {
        currentUser = user;
    }

    /**
     * Drains only with a logged-in connection; LoginTask.onPostExecute calls it, so jobs queued
     * while offline go out after login.
     */
    protected final void processPendingTasks() {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            drainTaskQueue();
        }
    }


    public static String getCurrentUser() {
        return currentUser;
    }

    /**
     * With a logged-in connection it only shows the connected message. Otherwise it starts a
     * ConnectTask unless one is pending, there is no network, or the app's pause task reports
     * paused.
     */
    public final void connect() {

        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            PQChat.getInstance().showMessage(R.string.connection_logger_connected);
            return;
        }

        if (!connecting && isNetworkAvailable() && !PQChat.getInstance().pauseTask.paused) {
            if (currentUser != null && !connecting) {
                connecting = true;
                // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on
                // the serial default executor.
                new ConnectTask((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Reads the encrypted profile photo from private files, decrypts it with the storage key from
     * the helper, scales it to 80 by 80 without filtering, compresses it as JPEG at quality 70,
     * salted-encrypts it with the secure key and sets it as the vCard avatar. No file, or a failed
     * decryption, leaves the vCard without an avatar.
     */
    public static void applyAvatar(VCard vCard) {
        try {
            File phonePhotoFile = new File(PQChat.getContext().getFilesDir() + "/profile_photo.png");
            if (phonePhotoFile.exists()) {
                // The whole file is read by one read call into a buffer of its full length.
                int size = (int) phonePhotoFile.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(phonePhotoFile));
                    buf.read(bytes, 0, size);
                    buf.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Object crypto;
                try {
                    crypto = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Context context = PQChat.getContext();
                byte[] dataInput = null;
                try {
                    Object[] args = {context};
                    Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(crypto, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                try {
                    byte[] storageKey;
                    try {
                        storageKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02be", null).invoke(crypto, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    dataInput = PQChatCrypto.Decrypt(storageKey, bytes);
                } catch (app.chat.CodecException e) {
                    e.printStackTrace();
                } catch (app.chat.CryptoAuthException e) {
                    e.printStackTrace();
                } catch (app.chat.ReadException e) {
                    e.printStackTrace();
                }

                // Only a decrypted photo is decoded; a null decrypt result skips the avatar step
                // entirely.
                if (dataInput != null) {
                    Bitmap myBitmap = BitmapFactory.decodeByteArray(dataInput, 0, dataInput.length);
                    Bitmap scaledImageBitmap = Bitmap.createScaledBitmap(myBitmap, 80, 80, false);
                    ByteArrayOutputStream byteArrayOutputStreamObject = new ByteArrayOutputStream();
                    scaledImageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStreamObject);
                    byte[] bytesArray = byteArrayOutputStreamObject.toByteArray();
                    bytesArray = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), bytesArray);
                    vCard.setAvatar(bytesArray);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Loads a stored string under a preference name computed from KEY_BYTES, salted-encrypts it
     * with the secure key and sets its Base64 form as the vCard nickname. A stored value that is
     * absent leaves the nickname unset, and any exception is only printed.
     */
    public static void applyDefaultNickname(VCard vCard) {
        try {
            // the preference name is assembled from the encoded bytes
            byte seed = KEY_BYTES[4];
            int length = seed * 3 + 2;
            int index = seed * 3 + 4;
            int value = 98 - seed * 4;
            byte[] encKey = KEY_BYTES;
            int pos = 0;
            byte[] itms = new byte[length];
            int last = length - 1;

            // Each pass stores one byte and then computes the next from the following KEY_BYTES
            // entry; after the last byte, the bytes become a String with the high byte 0, which is
            // interned and used as the preference name.
            while (true) {
                itms[pos] = (byte) value;
                if (pos == last) {
                    String storedValue = AppUtils.loadEncryptedPref(new String(itms, 0).intern());
                    if (storedValue != null) {
                        byte[] bytesArray = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), storedValue.getBytes());
                        vCard.setNickName(Base64.encodeToString(bytesArray, Base64.DEFAULT));
                    }
                    return;
                }

                pos++;
                int step = -encKey[index];
                index++;
                value = step + value - 47;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only means the packet was handed to a connected connection, not that it arrived; false
     * when there is no connection, it is not connected, or Smack reports it disconnected during
     * the send. A login is not required.
     */
    public static Boolean sendPacket(Packet packet) {
        if (INSTANCE.connection != null && INSTANCE.connection.isConnected()) {
            try {
                INSTANCE.connection.sendPacket(packet);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for a user that ContactLookup does not know. A found contact without a request
     * state counts as ADDED. When logged in, its vCard is loaded from the user's address at the
     * helper's host and merged with the flag false; a failed load is printed and the contact is
     * returned as it was.
     */
    public final Contact loadContact(String userJid) {
        try {
            Contact contact = ContactLookup.find(userJid);
            if (contact == null) {
                return null;
            }
            if (contact.requestState == null) {
                contact.requestState = Contact.RequestState.ADDED;
            }

            // Offline or not logged in, the contact comes back from local data only, with no
            // server request.
            if (this.connection == null || !this.connection.isConnected() || !this.connection.isAuthenticated()) {
                return contact;
            }
            VCard vCard = new VCard();
            try {
                XMPPTCPConnection connection = this.connection;
                Object config;
                try {
                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                String domain;
                try {
                    domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                vCard.load(connection, userJid + "@" + domain);
                contact.updateFromVCard(vCard, Boolean.valueOf(false));
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            return contact;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Works like loadContact, but builds a new Contact instead of looking one up, so it never
     * returns null, and merges the vCard with the flag true. It blocks on the vCard request;
     * GroupCreateTask calls it from its background thread.
     */
    public final Contact createContact(String userJid) {
        try {
            Contact contact = new Contact(userJid);
            if (contact.requestState == null) {
                contact.requestState = Contact.RequestState.ADDED;
            }

            if (this.connection == null || !this.connection.isConnected() || !this.connection.isAuthenticated()) {
                return contact;
            }
            VCard vCard = new VCard();
            try {
                XMPPTCPConnection connection = this.connection;
                Object config;
                try {
                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                String domain;
                try {
                    domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                vCard.load(connection, userJid + "@" + domain);
                contact.updateFromVCard(vCard, Boolean.valueOf(true));
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            return contact;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Sends a chat marker (0 received, 1 displayed, 2 acknowledged) for the message with the given
     * id to userJid at the chat domain; the result of sendPacket is ignored.
     */
    public static void sendChatMarker(String userJid, String messageId, int marker) {
        try {
            Object config;
            try {
                // The part after @ comes from the helper class loaded by name, the same value that
                // the senders and contact loaders use to build user addresses.
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String domain;
            try {
                domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String jid = userJid + "@" + domain;
            sendPacket(new PQMessage(jid, messageId, marker));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Sends a displayed marker (1) for the message with the given id to a room occupant,
     * "room@rooms/resource".
     */
    public static void sendRoomChatMarker(String room, String resource, String messageId) {
        try {
            Object config;
            try {
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String rooms;
            try {
                // The room host here is the same value used for groupchat addresses and in the
                // privacy list that login installs.
                rooms = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(config, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String jid = room + "@" + rooms + "/" + resource;
            sendPacket(new PQMessage(jid, messageId, 1));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Starts a connect when offline and then queues the job. connect() returns at once, so while
     * offline the job waits in the queue until a drain after login.
     */
    private void enqueueMessage(String jid, String body, int mediaType, String id, byte[] storageKey, long expiry) {
        if (this.connection == null || !this.connection.isConnected()) {
            connect();
        }

        enqueueTask(new MessageSender(jid, body, mediaType, id, storageKey, expiry));
    }

    private void enqueueGroupMessage(String jid, String body, int mediaType, String id, String[] recipients, long expiry) {
        if (this.connection == null || !this.connection.isConnected()) {
            connect();
        }

        enqueueTask(new MessageSender(jid, body, mediaType, id, recipients, expiry));
    }

    /**
     * Queues a DirectMessageSender, which carries the encrypted JSON in an extension instead of
     * the body; nothing is stored locally here.
     */
    public final void enqueueEncryptedMessage(String jid, String body, String id, byte[] recipientStorageKey) {
        if (this.connection == null || !this.connection.isConnected()) {
            connect();
        }

        enqueueTask(new DirectMessageSender(jid, body, id, recipientStorageKey));
    }

    /**
     * Stores the outgoing message (direction 1) with the caller's status before queuing it, so it
     * shows in the chat before any connection exists; the returned handle is that stored row.
     */
    public final ByteUtil storeAndEnqueueMessage(Context ctx, String jid, String body, String id, int mediaType, byte[] storageKey, int status, long expiry) {
        ByteUtil m = AppUtils.insertMessage(ctx, body, jid, 1, id, mediaType, status, expiry, null);
        enqueueMessage(jid, body, mediaType, id, storageKey, expiry);
        return m;
    }

    /**
     * Stores the row with the recipient list and the group id, then queues a group job that
     * encrypts for the same recipients.
     */
    public final ByteUtil storeAndEnqueueGroupMessage(Context ctx, String jid, String body, String id, int mediaType, String[] recipients, int status, long expiry) {

        ByteUtil m = AppUtils.insertGroupMessage(ctx, body, recipients, id, mediaType, status, expiry, jid);

        enqueueGroupMessage(jid, body, mediaType, id, recipients, expiry);
        return m;
    }

    /**
     * Adding and draining happen in one call, so a task is tried at once when logged in. The queue
     * is added to under the lock that a drain holds, so a drain on another thread never sees it change.
     */
    public static void enqueueTask(Dispatchable task) {
        synchronized (INSTANCE) {
            INSTANCE.pendingTasks.add(task);

            INSTANCE.drainTaskQueue();
        }
    }

    /**
     * Walks the queue once. It removes jobs that report finished, runs those neither finished nor
     * running, and stops, after asking for a connect, as soon as the connection is not logged in.
     * Example: with queue [A, B], A sends and B fails; both stay until the next drain removes A
     * and retries B.
     */
    public final synchronized void drainTaskQueue() {
        // A drain holds the monitor, so another thread waits for it instead of seeing this flag;
        // the flag only trips when a drain is entered again on the same thread, for example from a
        // job's run.
        if (syncInProgress) {
            return;
        }
        syncInProgress = true;

        // A task that throws ends this drain, and the flag is cleared for the next one.
        try {
            // The iterator's own remove is used, so finished jobs can be dropped during the walk.
            Iterator<Dispatchable> item = this.pendingTasks.iterator();

            while (item.hasNext()) {
                Dispatchable task = item.next();

                if (this.connection == null || !this.connection.isConnected() || !this.connection.isAuthenticated()) {
                    connect();
                    break;
                }
                // A job that succeeds is removed only when a later drain finds it finished.
                if (task.isFinished()) {
                    item.remove();
                    continue;
                }
                // A task still running is not started again.
                if (!task.isRunning()) {
                    task.run();
                }
            }
        } finally {
            syncInProgress = false;
        }
    }

    /**
     * A network that is still connecting counts as available, so a connect can start before the
     * link is fully up.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) PQChat.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the saved roster version ("e3"), or "" when none is saved.
     */
    public static String loadRosterVersion() {
        Context context = PQChat.getContext();
        return context.getSharedPreferences("a1", Context.MODE_PRIVATE).getString("e3", "");
    }

    /**
     * commit writes synchronously, so the version is on disk when this returns.
     */
    public static void saveRosterVersion(String value) {
        Context context = PQChat.getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("a1", Context.MODE_PRIVATE).edit();
        editor.putString("e3", value);
        editor.commit();
    }

    /**
     * Sends a roster set IQ with one item and no name; true only means it was sent, not that the
     * server accepted it. Any exception gives false.
     */
    public static Boolean addRosterEntry(String jid) {
        try {
            RosterPacket packet = new RosterPacket();
            packet.setType(IQ.Type.SET);
            packet.addRosterItem(new RosterPacket.Item(jid, null));
            return sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like addRosterEntry, but the item type is remove, which asks the server to drop the entry
     * from the roster.
     */
    public static Boolean removeRosterEntry(String jid) {
        try {
            RosterPacket packet = new RosterPacket();
            packet.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(jid, null);
            item.setItemType(RosterPacket.ItemType.remove);
            packet.addRosterItem(item);
            return sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes a buddy or declines a request: refuses or cancels the user's subscription to us, then
     * takes the user off the roster. user is a jid or a bare PQID (the server domain is added).
     * Reports whether the roster change was sent.
     */
    public static Boolean removeContact(String user) {
        String jid = user;
        // A bare PQID gets the connection's service name; with no connection it is used as given.
        if (jid.indexOf('@') < 0 && INSTANCE.connection != null) {
            jid = jid + "@" + INSTANCE.connection.getServiceName();
        }
        sendUnsubscribed(jid);
        return removeRosterEntry(jid);
    }

    /**
     * An unsubscribed presence refuses a pending subscription or cancels an existing one; true
     * only means it was sent.
     */
    public static Boolean sendUnsubscribed(String jid) {
        try {
            Presence presence = new Presence(Presence.Type.unsubscribed);
            presence.setTo(jid);
            return sendPacket(presence);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Needs a connection. Listeners added here stay on the present connection object, so one that
     * ConnectTask creates later does not have them.
     */
    public static void addPacketListener(PacketListener listener, PacketTypeFilter filter) {
        INSTANCE.connection.addPacketListener(listener, filter);
    }

    public static void removePacketListener(PacketListener listener) {
        INSTANCE.connection.removePacketListener(listener);
    }

    /**
     * Needs a connection. It asks the server for the contact's last activity at username@service
     * and returns the idle time that Smack reports, in seconds, or -1 when there is no response,
     * an error reply or no connection.
     */
    public final long getLastActivity(Contact contact) {
        LastActivityManager lastActivityManager = LastActivityManager.getInstanceFor(connection);
        try {
            return lastActivityManager.getLastActivity(contact.username + "@" + connection.getServiceName()).getIdleTime();
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased, so the original
        // throwable leaves unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * A queued send job. isFinished ends it, isRunning means it is running now, run tries the send.
     */
    public interface Dispatchable {

        Boolean isFinished();

        Boolean isRunning();

        void run();
    }

    /**
     * Sends the message JSON, encrypted for one peer key or for group recipients, inside an
     * EncryptedBodyExtension instead of the body. It fills MessageSender's fields through the
     * super constructors but has its own run and its own running and done flags.
     */
    public final class DirectMessageSender extends MessageSender implements Dispatchable {
        private Message outgoing;
        private XmppManager owner;
        /**
         * Kept apart from MessageSender's private flags, which this class cannot reach; the
         * overrides of isRunning and isFinished read these.
         */
        private Boolean running = false;
        private Boolean done = false;

        public DirectMessageSender(String jid, String body, String packetId, byte[] peerKey) {
            super(jid, body, 0, packetId, peerKey, -1L);
            this.owner = XmppManager.this;
        }

        public DirectMessageSender(String jid, String body, String packetId, String[] recipients) {
            super(jid, body, 0, packetId, recipients, -1L);
            this.owner = XmppManager.this;
        }

        @Override
        public final void run() {
            try {
                // With no connected connection the job does nothing and stays queued.
                if (this.owner.connection != null && this.owner.connection.isConnected()) {
                    JSONObject msgJsonObj = new JSONObject();
                    try {
                        msgJsonObj.put("d", this.body);
                        msgJsonObj.put("i", this.packetId);
                        String to = "";
                        // Only ciphertext is sent: the body itself stays as typed, for a later run.
                        String encryptedBody = null;
                        Message.Type type = null;
                        // The constructors set either a peer key or a recipient list, never both,
                        // so exactly one of the two branches picks the address and the message
                        // type.
                        if (this.peerKey != null) {
                            Object config;
                            try {
                                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            String domain;
                            try {
                                domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            // Peer messages go as chat to the user's address at the helper's host.
                            to = this.jid + "@" + domain;
                            type = Message.Type.chat;
                            byte[] encryptedBytes = PQChatCrypto.Encrypt(this.peerKey, msgJsonObj.toString().getBytes());
                            // On success the Base64 ciphertext is what is sent.
                            if (encryptedBytes != null) {
                                encryptedBody = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                            }
                        }
                        if (this.recipients != null) {
                            Object config;
                            try {
                                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            String rooms;
                            try {
                                rooms = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(config, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            // Group messages go as groupchat to the room address, and
                            // encryptForGroups gets the same helper flag that MessageSender uses.
                            to = this.jid + "@" + rooms;
                            type = Message.Type.groupchat;
                            byte[] encryptedBytes = null;
                            try {
                                String[] groupRecipients = this.recipients;
                                byte[] bytes = msgJsonObj.toString().getBytes();
                                Object flagConfig;
                                try {
                                    flagConfig = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                boolean toPublicKey;
                                try {
                                    toPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(flagConfig, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                encryptedBytes = PQChatCrypto.encryptForGroups(groupRecipients, bytes, toPublicKey);
                            } catch (FileNotFoundException | app.chat.CodecException | app.chat.CryptoDataException e) {
                                e.printStackTrace();
                            }
                            if (encryptedBytes != null) {
                                encryptedBody = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                            }
                        }
                        // Done once sendPacket has sent it; a body that was not encrypted, or a
                        // packet not sent, leaves the task queued.
                        if (encryptedBody != null) {
                            // The packet id is the caller's id, which is also the server id that
                            // applyMessageStatus later matches against stored rows.
                            this.outgoing = new Message(to, type);
                            this.outgoing.setPacketID(this.packetId);
                            this.outgoing.addExtension(new EncryptedBodyExtension(encryptedBody));
                            this.done = XmppManager.sendPacket(this.outgoing);
                        }
                        this.running = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        @Override
        public final Boolean isRunning() {
            return this.running;
        }

        @Override
        public final Boolean isFinished() {
            return this.done;
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Default queued sender. It wraps the body with its packet id, encrypts it for one peer or for
     * group recipients, adds an encrypted media link when mediaType > 0, and sends it once.
     */
    class MessageSender implements Dispatchable {
        /**
         * Built again on each run that produces an encrypted body.
         */
        private PQMessage pendingMessage;
        private XmppManager owner = XmppManager.this;
        /**
         * Null for one-to-one jobs; when set, the job is a group message to the room.
         */
        protected String[] recipients = null;
        private Boolean running = false;
        private Boolean done = false;
        String body;
        /**
         * Copied onto the outgoing message; -1 means no expiry.
         */
        private long expiry;
        String jid;
        private int mediaType;
        String packetId;
        byte[] peerKey;

        public MessageSender(String jid, String body, int mediaType, String packetId, byte[] peerKey, long expiry) {
            this.jid = jid;
            this.body = body;
            this.mediaType = mediaType;
            this.packetId = packetId;
            this.peerKey = peerKey;
            this.expiry = expiry;
        }

        public MessageSender(String jid, String body, int mediaType, String packetId, String[] recipients, long expiry) {
            this.jid = jid;
            this.body = body;
            this.mediaType = mediaType;
            this.packetId = packetId;
            this.recipients = recipients;
            this.expiry = expiry;
        }

        @Override
        public void run() {
            try {
                // Marked running for the length of the attempt, so a drain on the same thread does
                // not start it twice; it is reset at the end of the attempt.
                this.running = true;
                if (this.owner.connection == null || !this.owner.connection.isConnected()) {
                    this.running = false;
                    return;
                }
                // The payload is a JSON object with the body under d and the packet id under i;
                // after decrypting, the receiver takes d.
                JSONObject msgJsonObj = new JSONObject();
                try {
                    msgJsonObj.put("d", this.body);
                    msgJsonObj.put("i", this.packetId);
                    String peerBody = null;
                    // Only ciphertext is sent: the body itself stays as typed, for a later run.
                    String encryptedBody = null;
                    JSONObject peerJsonObj = null;
                    // For media, a second JSON object holds a link made of two helper values and
                    // AppUtils.buildStampedName(packetId), joined by slashes; it is encrypted on
                    // its own and becomes the message text.
                    if (this.mediaType > 0) {
                        peerJsonObj = new JSONObject();
                        Object config;
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        String pathHost;
                        try {
                            pathHost = (String) Loader.loadClass("x.\uff2a").getMethod("\u02d1", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        String pathSegment;
                        try {
                            pathSegment = (String) Loader.loadClass("x.\uff2a").getMethod("\u02cd", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        peerJsonObj.put("d", pathHost + "/" + pathSegment + "/" + AppUtils.buildStampedName(this.packetId));
                        peerBody = peerJsonObj.toString();
                    }
                    if (this.peerKey != null) {
                        byte[] encryptedBytes = null;

                        Object config;
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        boolean toPublicKey;
                        try {
                            toPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // When the flag is set the peer path uses encryptForGroup with the jid;
                        // otherwise the peer's key.
                        if (toPublicKey) {

                            try {
                                encryptedBytes = PQChatCrypto.encryptForGroup(jid, msgJsonObj.toString().getBytes());
                            } catch (app.chat.CodecException | app.chat.CryptoDataException e) {
                                e.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else {

                            encryptedBytes = PQChatCrypto.Encrypt(this.peerKey, msgJsonObj.toString().getBytes());
                        }
                        if (encryptedBytes != null) {
                            encryptedBody = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                        }

                        // The link is encrypted the same way as the payload and then wrapped under
                        // q when the flag is set, or under n otherwise; the receiver maps q to
                        // decryptForUser and n to Decrypt.
                        if (peerBody != null) {
                            byte[] peerBodyBytes = null;

                            try {
                                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            boolean linkToPublicKey;
                            try {
                                linkToPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            if (linkToPublicKey) {

                                try {
                                    peerBodyBytes = PQChatCrypto.encryptForGroup(jid, peerBody.getBytes());
                                } catch (app.chat.CodecException | app.chat.CryptoDataException e) {
                                    e.printStackTrace();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }

                            } else {

                                peerBodyBytes = PQChatCrypto.Encrypt(this.peerKey, peerBody.getBytes());
                            }
                            if (peerBodyBytes != null) {
                                String peerBodyBase64 = Base64.encodeToString(peerBodyBytes, Base64.NO_WRAP);
                                peerJsonObj = new JSONObject();

                                try {
                                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                boolean envelopeToPublicKey;
                                try {
                                    envelopeToPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                if (envelopeToPublicKey) {
                                    peerJsonObj.put("q", peerBodyBase64);
                                } else {
                                    peerJsonObj.put("n", peerBodyBase64);
                                }
                            }
                        }
                    }
                    // Group jobs encrypt the payload, and any link, for all recipients with one
                    // encryptForGroups call each; the same flag chooses the link's envelope key.
                    if (this.recipients != null) {
                        byte[] encryptedBytes = null;

                        try {
                            String[] groupRecipients = this.recipients;
                            byte[] bytes = msgJsonObj.toString().getBytes();
                            Object config;
                            try {
                                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            boolean toPublicKey;
                            try {
                                toPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            encryptedBytes = PQChatCrypto.encryptForGroups(groupRecipients, bytes, toPublicKey);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (app.chat.CodecException e) {
                            e.printStackTrace();
                        } catch (app.chat.CryptoDataException e) {
                            e.printStackTrace();
                        }
                        if (encryptedBytes != null) {
                            encryptedBody = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                        }
                        if (peerBody != null) {
                            byte[] peerBodyBytes = null;

                            try {
                                String[] groupRecipients = this.recipients;
                                byte[] bytes = peerBody.getBytes();
                                Object config;
                                try {
                                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                boolean toPublicKey;
                                try {
                                    toPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                peerBodyBytes = PQChatCrypto.encryptForGroups(groupRecipients, bytes, toPublicKey);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (app.chat.CodecException e) {
                                e.printStackTrace();
                            } catch (app.chat.CryptoDataException e) {
                                e.printStackTrace();
                            }
                            if (peerBodyBytes != null) {
                                String peerBodyBase64 = Base64.encodeToString(peerBodyBytes, Base64.NO_WRAP);
                                peerJsonObj = new JSONObject();

                                Object config;
                                try {
                                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                boolean envelopeToPublicKey;
                                try {
                                    envelopeToPublicKey = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02bb", null).invoke(config, null);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                if (envelopeToPublicKey) {
                                    peerJsonObj.put("q", peerBodyBase64);
                                } else {
                                    peerJsonObj.put("n", peerBodyBase64);
                                }
                            }
                        }
                    }
                    // Nothing is sent, and the job stays queued, when encryption gave no body. The
                    // address is the user at the helper's host, or the room at the room host for
                    // group jobs.
                    if (encryptedBody != null) {
                        Object config;
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        String domain;
                        try {
                            domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        String jidExt = this.jid + "@" + domain;
                        Message.Type conType = Message.Type.chat;
                        if (this.recipients != null) {
                            conType = Message.Type.groupchat;
                            try {
                                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            String rooms;
                            try {
                                rooms = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(config, null);
                            } catch (Throwable e) {
                                throw e.getCause();
                            }
                            jidExt = this.jid + "@" + rooms;
                        }
                        // The message carries the media type, and its type is chat or groupchat to
                        // match the address.
                        this.pendingMessage = new PQMessage(jidExt, conType, this.mediaType);
                        // The expiry travels as the expiry attribute of the outgoing message.
                        this.pendingMessage.expiry = this.expiry;

                        // For media, the envelope JSON becomes the message text and goes out again
                        // in an OOB extension whose description is the media word; the receiver
                        // takes its link from a <url> element and the media word from <desc>.
                        if (peerJsonObj != null) {
                            PQMessage pqMessage = this.pendingMessage;
                            pqMessage.text = peerJsonObj.toString();
                            String extType = null;
                            // mediaType uses the same codes as the receiver: 1 audio, 2 image, 3
                            // video, 5 file.
                            if (pqMessage.mediaType == 1) {
                                extType = "audio";
                            } else if (pqMessage.mediaType == 2) {
                                extType = "image";
                            } else if (pqMessage.mediaType == 3) {
                                extType = "video";
                            } else if (pqMessage.mediaType == 5) {
                                extType = "file";
                            }
                            pqMessage.addExtension(new OOB(pqMessage.text, extType));
                        }

                        this.pendingMessage.setBody(encryptedBody);
                        this.pendingMessage.setPacketID(this.packetId);
                        String user = XmppManager.getCurrentUser();
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        String ownDomain;
                        try {
                            ownDomain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // From is set explicitly to the user at the helper's host, without a
                        // resource.
                        this.pendingMessage.setFrom(user + "@" + ownDomain);
                        // Finished only once sendPacket has sent it; a body that was not
                        // encrypted, or a packet not sent, leaves the task queued.
                        this.done = XmppManager.sendPacket(this.pendingMessage);
                        this.running = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.running = false;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        @Override
        public Boolean isRunning() {
            return this.running;
        }

        @Override
        public Boolean isFinished() {
            return this.done;
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Disconnects on a background thread; a connection that is already closed is ignored. The byte
     * constructor only calls the default one.
     */
    public final class DisconnectTask extends AsyncTask<Void, Void, Void> {
        private XmppManager owner;

        public DisconnectTask() {
            this.owner = XmppManager.this;
        }

        public DisconnectTask(byte b) {
            this();
        }

        @Override
        protected final Void doInBackground(Void... voidArr) {
            if (this.owner.connection != null && this.owner.connection.isConnected()) {
                try {
                    this.owner.connection.disconnect();
                } catch (SmackException.NotConnectedException e) {
                }
            }
            return null;
        }
    }

    /**
     * Stream-management callback: when the server confirms a message that has a body, that message
     * gets status 1 through applyMessageStatus. Confirmations of other packets and the ack
     * counters are ignored.
     */
    final class PacketAckListener implements XMPPTCPConnection.AckReceivedListener {
        private XmppManager owner;

        private PacketAckListener() {
            this.owner = XmppManager.this;
        }

        PacketAckListener(byte b) {
            this();
        }

        @Override
        public final void onPacketReceivedByServer(Packet packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                if (message.getBody() != null) {
                    // The packet's own from is passed, which for outgoing messages is the user's
                    // address without a resource, so applyMessageStatus keeps it whole.
                    XmppManager.applyMessageStatus(this.owner, message.getPacketID(), 1, packet.getFrom());
                }
            }
        }

        @Override
        public final void ackReceived(long handled, long sent) {
        }
    }

    /**
     * Creates the local group row on a background thread. It collects member ids and avatars,
     * fetching an unknown member's vCard through createContact, adds the signed-in user unless
     * that user is the owner, starts the avatar build, inserts the row as active, sends a
     * GroupPresence, and notifies the group listener and the main screen.
     */
    final class GroupCreateTask extends AsyncTask<Void, Void, Void> {
        private XmppManager owner;
        private String groupJid;
        private ArrayList<GroupMember> members;
        private String ownerJid;

        public GroupCreateTask(String groupJid, ArrayList<GroupMember> members, String ownerJid) {
            this.owner = XmppManager.this;
            this.groupJid = groupJid;
            this.members = members;
            this.ownerJid = ownerJid;
        }

        @Override
        protected final Void doInBackground(Void... voidArr) {
            ArrayList<Bitmap> avatars = new ArrayList<>();
            JSONArray memberArray = new JSONArray();

            for (int i = 0; i < this.members.size(); i++) {
                memberArray.put(this.members.get(i).jid);
                Contact contact = ContactLookup.find(this.members.get(i).jid);
                if (contact != null) {
                    if (contact.avatar != null) {
                        avatars.add(contact.avatar);
                    }
                } else {
                    Contact fetched = this.owner.createContact(this.members.get(i).jid);
                    if (fetched.avatar != null) {
                        avatars.add(fetched.avatar);
                    }
                }
            }
            // Example: owner alice with current user Bob adds bob to the list; owner bob adds
            // nothing here.
            if (this.ownerJid.compareToIgnoreCase(XmppManager.getCurrentUser().toLowerCase()) != 0) {
                memberArray.put(XmppManager.getCurrentUser().toLowerCase());
            }

            File avatarFile = AppUtils.getPrivateFile(PQChat.getContext(), this.groupJid);

            new ProfilePhotoLoader(PQChat.getContext(), new BitmapFileWriter(this, avatars, avatarFile));
            // _last_update is the creation time in milliseconds, stored as a string.
            String now = String.valueOf(Calendar.getInstance().getTimeInMillis());
            ContentValues values = new ContentValues();
            values.put("_pqid", this.groupJid);
            values.put("_owner", this.ownerJid);
            values.put("_last_update", now);
            values.put("_members", memberArray.toString());
            values.put("_image", avatarFile.getAbsolutePath());
            values.put("_is_active", 1);
            PQChat.getContext().getContentResolver().insert(GroupContract.CONTENT_URI, values);
            // The presence goes out only after the row is inserted, so a reply to it finds the
            // group stored; the send result is not checked.
            XmppManager.sendPacket(new GroupPresence(this.groupJid, 1));

            if (this.owner.groupListener != null) {
                this.owner.groupListener.onChanged();
            }
            if (PQChat.instance != null) {
                Main main = PQChat.instance;
                main.runOnUiThread(new MainRefreshTask(main));
            }
            return null;
        }
    }

    /**
     * Builds a fresh connection when none is connected, wires the listeners and the SASL choice
     * into it, and opens the socket; logging in is not done here.
     */
    final class ConnectTask extends AsyncTask<Void, Void, Void> {
        private XmppManager owner;

        private ConnectTask() {
            this.owner = XmppManager.this;
        }

        @Override
        protected final Void doInBackground(Void... voidArr) {
            return connectToServer();
        }

        ConnectTask(byte b) {
            this();
        }

        @Override
        protected final void onPostExecute(Void voidInput) {
            // Runs on the UI thread after doInBackground returns, whether or not it connected, and
            // lets connect() start another attempt.
            this.owner.connecting = false;
        }

        /**
         * The helper is asked again before each value it supplies, so every field read goes
         * through its static accessor.
         */
        private Void connectToServer() {
            try {
                // A connection left up without a login (made while the app was locked, when the keys
                // cannot give the password) is closed, and made anew below.
                if (this.owner.connection != null && this.owner.connection.isConnected() && !this.owner.connection.isAuthenticated() && !this.owner.loggingIn) {
                    this.owner.connection.disconnect();
                }
                // A connected connection, such as one whose login is still running, is kept as it
                // is; only the socket step below applies to it.
                if (this.owner.connection == null || !this.owner.connection.isConnected()) {
                    Object config;
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    String host;
                    try {
                        host = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    int port;
                    try {
                        // The port is read from the helper as an Integer and unboxed.
                        port = (Integer) Loader.loadClass("x.\uff2a").getMethod("\u02c9", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    String serviceName;
                    try {
                        serviceName = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    ConnectionConfiguration connectionConfig = new ConnectionConfiguration(host, port, serviceName);
                    // The socket is TLS from the first byte, so no STARTTLS is asked for.
                    connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    boolean sslMode;
                    try {
                        sslMode = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    if (sslMode) {
                        connectionConfig.setSocketFactory(new TlsSocketFactory());
                    } else {
                        connectionConfig.setSocketFactory(new TlsSocketFactory());
                    }
                    // The roster is not fetched at login; doLogin queues a RosterFetcher job
                    // instead.
                    connectionConfig.setRosterLoadedAtLogin(false);
                    // Reconnecting is ConnectionWatcher's, through connect(): a new connection and login.
                    connectionConfig.setReconnectionAllowed(false);
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    boolean debuggerEnabled;
                    try {
                        debuggerEnabled = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cc", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    connectionConfig.setDebuggerEnabled(debuggerEnabled);
                    // Presence is not sent at login; doLogin sends available presence itself as
                    // its last step, after the privacy list is made default.
                    connectionConfig.setSendPresence(false);

                    // The shared listeners are taken off the old connection before it is dropped,
                    // so late packets from it do not reach them.
                    if (this.owner.connection != null) {
                        this.owner.connection.removeConnectionListener(this.owner.connListener);
                        this.owner.connection.removePacketListener(this.owner.pingResponder);
                        this.owner.connection.removePacketListener(this.owner.oneToOneMessageListener);
                        this.owner.connection.removePacketListener(this.owner.srdNotifyListener);
                        this.owner.connection.removePacketListener(this.owner.authKeyRequestListener);
                        this.owner.connection.removePacketListener(this.owner.chatMessageListener);
                        this.owner.connection.removePacketListener(this.owner.groupCommandListener);
                        this.owner.connection.removePacketListener(this.owner.iqErrorListener);
                        this.owner.connection.removePacketListener(this.owner.iqResultListener);
                        this.owner.connection.removePacketListener(this.owner.groupMessageListener);
                        this.owner.connection.removePacketListener(this.owner.normalMessageListener);
                        this.owner.connection = null;
                    }
                    // The listeners below go on this new object, and from here every static helper
                    // sends through it.
                    this.owner.connection = new XMPPTCPConnection(connectionConfig);

                    String domain;
                    if (this.owner.connection != null) {
                        this.owner.connection.addConnectionListener(this.owner.connListener);
                        if (this.owner.ackListener == null) {
                            this.owner.ackListener = new PacketAckListener((byte) 0);
                        }
                        this.owner.connection.addAckReceivedListener(this.owner.ackListener);
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        try {
                            domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // The ping responder sees only packets from the service domain, matched on
                        // the bare address.
                        FromMatchesFilter fromServerFilter = new FromMatchesFilter(domain, true);
                        this.owner.connection.addPacketListener(this.owner.pingResponder, fromServerFilter);

                        MessageTypeFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
                        this.owner.connection.addPacketListener(this.owner.oneToOneMessageListener, chatFilter);
                        this.owner.connection.addPacketListener(this.owner.srdNotifyListener, chatFilter);
                        this.owner.connection.addPacketListener(this.owner.authKeyRequestListener, chatFilter);
                        this.owner.connection.addPacketListener(this.owner.chatMessageListener, chatFilter);
                        // A one-to-one "delete for all" comes as a chat message (MessageDeleteListener). A
                        // connection keeps one filter per listener, so these get a listener of their own.
                        this.owner.connection.addPacketListener(new CommandPacketListener(this.owner), chatFilter);

                        // Groupchat packets reach both the group message listener and the group
                        // command listener.
                        MessageTypeFilter groupChatFilter = new MessageTypeFilter(Message.Type.groupchat);
                        this.owner.connection.addPacketListener(this.owner.groupMessageListener, groupChatFilter);
                        this.owner.connection.addPacketListener(this.owner.groupCommandListener, groupChatFilter);

                        MessageTypeFilter normalFilter = new MessageTypeFilter(Message.Type.normal);
                        this.owner.connection.addPacketListener(this.owner.normalMessageListener, normalFilter);

                        IQTypeFilter iqFilter = new IQTypeFilter(IQ.Type.ERROR);
                        this.owner.connection.addPacketListener(this.owner.iqErrorListener, iqFilter);

                        IQTypeFilter iqResultFilter = new IQTypeFilter(IQ.Type.RESULT);
                        this.owner.connection.addPacketListener(this.owner.iqResultListener, iqResultFilter);

                        new ConnectionWatcher(this.owner);
                        PresenceFilter presenceFilter = new PresenceFilter(this.owner);
                        this.owner.connection.addPacketListener(this.owner.presenceListener, presenceFilter);
                    }

                    Collection<String> mechanisms = new ArrayList<>();
                    mechanisms.add("SCRAM-SHA-256");

                    // SASL mechanisms are registered globally in Smack, so this holds for every
                    // connection in the process: each listed mechanism is removed, and only
                    // SCRAM-SHA-256 is registered and preferred at priority 0.
                    for (String name : new String[] {"EXTERNAL", "GSSAPI", "DIGEST-MD5", "CRAM-MD5", "PLAIN", "ANONYMOUS"})
                        SASLAuthentication.unregisterSASLMechanism(name);
                    for (String name : mechanisms) {
                        SASLAuthentication.registerSASLMechanism(name, SASLScramSHA256Mechanism.class);
                        SASLAuthentication.supportSASLMechanism(name, 0);
                    }
                }

                // Any failure shows the not-connected message and returns normally, so
                // onPostExecute still clears connecting.
                try {
                    PQChat.getInstance().showMessage(R.string.connection_logger_connecting);
                    // One that is up already has its login running.
                    if (!this.owner.connection.isConnected()) {
                        this.owner.connection.connect();
                    }

                } catch (XMPPException xe) {
                    PQChat.getInstance().showMessage(R.string.connection_logger_notconnected);
                } catch (SmackException e) {
                    e.printStackTrace();
                    PQChat.getInstance().showMessage(R.string.connection_logger_notconnected);
                } catch (IOException e) {
                    e.printStackTrace();
                    PQChat.getInstance().showMessage(R.string.connection_logger_notconnected);
                } catch (Exception e) {
                    e.printStackTrace();
                    PQChat.getInstance().showMessage(R.string.connection_logger_notconnected);

                }
                return null;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Publishes this user's vCard with the nickname and avatar that the helpers above fill in. On
     * success it reloads contacts and sets c1, which keeps LoginTask from publishing again. Needs
     * a connection.
     */
    final class VCardPublisher extends AsyncTask<Void, Void, Void> {
        private XmppManager owner;

        private VCardPublisher() {
            this.owner = XmppManager.this;
        }

        VCardPublisher(byte b) {
            this();
        }

        @Override
        protected final Void doInBackground(Void... voidArr) {

            if (this.owner.connection.isConnected() && this.owner.connection.isAuthenticated()) {
                VCard vCard = new VCard();
                XmppManager.applyDefaultNickname(vCard);
                XmppManager.applyAvatar(vCard);
                try {
                    vCard.save(this.owner.connection);
                    ContactLookup.reload();
                    // c1 is set only after the save succeeds, so a failed publish is tried again
                    // after the next login.
                    this.owner.prefsEditor.putBoolean("c1", true);
                    this.owner.prefsEditor.commit();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public final void onPostExecute(Void voidInput) {
        }
    }

    /**
     * Logs in on a connection that is connected but not authenticated, then sets up markers, the
     * privacy list, roster handling and presence. onPostExecute drains the queue and starts
     * pinging, and the task also turns incoming chat markers into stored statuses.
     */
    final class LoginTask extends AsyncTask<Void, Void, Void> implements ChatMarkerListener {
        private PingManager pingManager;
        final XmppManager xmppManager = XmppManager.this;

        private LoginTask() {
        }

        @Override
        protected final Void doInBackground(Void... arg) {
            return doLogin();
        }

        LoginTask(byte b) {
            this();
        }

        @Override
        protected final void onPostExecute(Void arg) {

            // Runs on the UI thread whether or not login succeeded; the drain skips itself when
            // not logged in, but the ping setup runs for any connection.
            XmppManager.this.loggingIn = false;
            if (XmppManager.this.connection != null) {
                XmppManager.this.processPendingTasks();
                this.pingManager = PingManager.getInstanceFor(XmppManager.this.connection);
                // Pings the server every 60 seconds; a failed ping goes to PingFailureListener.
                this.pingManager.setPingInterval(60);
                this.pingManager.registerPingFailedListener(new PingFailureListener(this));
                boolean vcard = XmppManager.this.prefs.getBoolean("c1", false);

                if (!vcard) {
                    new VCardPublisher((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        private Void doLogin() {
            try {
                if (XmppManager.this.connection == null) {
                    return null;
                }
                if (!isNetworkAvailable()) {
                    return null;
                }
                if (XmppManager.this.connection.isConnected()) {
                    if (XmppManager.this.connection.isAuthenticated()) {
                        return null;
                    }
                    if (XmppManager.this.loggingIn) {
                        return null;
                    }
                    XmppManager.this.loggingIn = true;
                    // These providers let Smack parse the srd and srd:cmd extensions and every
                    // chat-marker element into objects before the listeners get them.
                    ProviderManager providerManager = new ProviderManager();
                    providerManager.addExtensionProvider("notify", "srd", new SrdNotifyProvider());
                    providerManager.addExtensionProvider("request", "srd", new authKeyRequestProvider());
                    providerManager.addExtensionProvider("del", "srd:cmd", new remoteDeleteExtensionProvider());
                    for (ChatMarker marker : ChatMarker.values()) {
                        providerManager.addExtensionProvider(marker.name(), ChatMarkerExtension.NAMESPACE, new ChatMarkerExtension.Provider());
                    }
                    // salt stays null when the stored value cannot be read or decrypted, and the
                    // password is still derived from it.
                    byte[] salt = null;
                    try {
                        // the preference name is assembled from the encoded bytes
                        byte seed = encodedKey[4];
                        int mx = seed * 2 + 98;
                        int var5 = seed * 4 + 4;
                        int length = 2 - seed * 4;
                        byte[] encKey = encodedKey;
                        int var8 = -1;
                        byte[] itms = new byte[length];
                        int var7 = length - 1;
                        // Like applyDefaultNickname, the loop writes one byte per pass from
                        // encodedKey and stops after the last; the interned name is used to load
                        // the stored Base64 salt.
                        while (true) {
                            var8++;
                            itms[var8] = (byte) mx;
                            if (var8 == var7) {
                                String itmINTERN = new String(itms, 0).intern();
                                salt = Base64.decode(AppUtils.loadEncryptedPref(itmINTERN), Base64.NO_WRAP);
                                break;
                            }
                            mx = encKey[var5] + mx - 41;
                            var5++;
                        }
                    } catch (app.chat.CodecException e) {
                        e.printStackTrace();
                    } catch (app.chat.CryptoAuthException e) {
                        e.printStackTrace();
                    } catch (app.chat.ReadException e) {
                        e.printStackTrace();
                    }

                    String user = XmppManager.currentUser;

                    // The password comes from the user name and the salt, and the resource from
                    // the device identifier, so each device logs in under its own resource.
                    String password = PQChatCrypto.PQChatPasswordForPQID(user, salt);
                    String resource = PQChatCrypto.PQChatXMPPResource(AppUtils.getDeviceIdentifier());
                    try {
                        XmppManager.this.connection.login(XmppManager.currentUser, password, resource);
                    } catch (SaslException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A login that failed sets up nothing on the connection; the next connect
                    // makes a new one.
                    if (!XmppManager.this.connection.isAuthenticated()) {
                        return null;
                    }

                    PQChat.getInstance().showMessage(R.string.connection_logger_connected);

                    if (XmppManager.this.connectionListener != null) {
                        XmppManager.this.connectionListener.onLoggedIn();
                    }

                    // Received markers are sent automatically for incoming messages, and markers
                    // from others come back through onChatMarker.
                    ChatMarkerManager chatMarkerManager = ChatMarkerManager.getInstanceFor(XmppManager.this.connection);
                    chatMarkerManager.setAutoSendReceivedChatMarkerEnabled(true);
                    chatMarkerManager.addChatMarkerListener(this);

                    String destCurrentUser = XmppManager.currentUser.toLowerCase() + '@' + XmppManager.this.connection.getServiceName();
                    // The list prv is applied lowest order first. Presence from the user's own
                    // address (17) and from the user's room resource (18) is allowed, messages
                    // from the room host are allowed (19), and other incoming presence is denied
                    // (20). Messages from a fixed account at the service (98) and from contacts
                    // with both subscription (99) are allowed, and every other message is denied
                    // (100).
                    PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, destCurrentUser, true, 17);
                    item.setFilterPresenceIn(true);

                    Object config;
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    String rooms;
                    try {
                        rooms = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    PrivacyItem pItemServerPresenceIn = new PrivacyItem(PrivacyItem.Type.jid, rooms + '/' + XmppManager.currentUser.toLowerCase(), true, 18);

                    pItemServerPresenceIn.setFilterPresenceIn(true);
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    String roomsHost;
                    try {
                        roomsHost = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    PrivacyItem pItemServerPresenceOut = new PrivacyItem(PrivacyItem.Type.jid, roomsHost, true, 19);
                    pItemServerPresenceOut.setFilterMessage(true);
                    PrivacyItem pItemDenyPresenceIn = new PrivacyItem(false, 20);
                    pItemDenyPresenceIn.setFilterPresenceIn(true);
                    PrivacyItem pItemDomainMessageIn = new PrivacyItem(PrivacyItem.Type.jid, "_pqchat_@" + XmppManager.this.connection.getServiceName(), true, 98);
                    pItemDomainMessageIn.setFilterMessage(true);
                    PrivacyItem pItemServerDefaultMessageIn = new PrivacyItem(PrivacyItem.Type.subscription, "both", true, 99);
                    pItemServerDefaultMessageIn.setFilterMessage(true);
                    PrivacyItem pItemServerDefaultMessageOutXMPPDomain = new PrivacyItem(false, 100);
                    pItemServerDefaultMessageOutXMPPDomain.setFilterMessage(true);

                    List<PrivacyItem> privacyItems = new Vector<>();
                    privacyItems.add(item);
                    privacyItems.add(pItemServerPresenceIn);
                    privacyItems.add(pItemServerPresenceOut);
                    privacyItems.add(pItemDenyPresenceIn);
                    privacyItems.add(pItemDomainMessageIn);
                    privacyItems.add(pItemServerDefaultMessageIn);
                    privacyItems.add(pItemServerDefaultMessageOutXMPPDomain);

                    // The list is created and made default; a failure is only printed, and login
                    // carries on without it.
                    PrivacyListManager privacyListManager = PrivacyListManager.getInstanceFor(XmppManager.this.connection);
                    try {
                        privacyListManager.createPrivacyList("prv", privacyItems);
                        privacyListManager.setDefaultListName("prv");
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    Roster roster = XmppManager.this.connection.getRoster();
                    // Manual mode leaves incoming subscription requests to the app instead of
                    // accepting or rejecting them automatically.
                    roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                    roster.addRosterListener(XmppManager.rosterListener);
                    // These run in order after the privacy list: the roster fetch is queued and
                    // tried at once, the one-time group query goes out, and available presence is
                    // sent last.
                    XmppManager.enqueueTask(new RosterFetcher());
                    XmppManager.requestInitialGroups();
                    XmppManager.sendPacket(new Presence(Presence.Type.available));
                }
                return null;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Maps marker names to stored statuses: received to 2, displayed to 3, acknowledged to 4,
         * and any other name to 0. Markers without a message id are ignored.
         */
        @Override
        public final void onChatMarker(ChatMarker chatMarker, String user, String msg, String packetId) {
            if (packetId == null) {
                return;
            }
            int status = 0;
            if (chatMarker.name().compareToIgnoreCase("received") == 0) {
                status = 2;
            } else if (chatMarker.name().compareToIgnoreCase("displayed") == 0) {
                status = 3;
            } else if (chatMarker.name().compareToIgnoreCase("acknowledged") == 0) {
                status = 4;
            }
            XmppManager.applyMessageStatus(XmppManager.this, packetId, status, user);
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * onLoggedIn is called from doLogin's background thread right after a successful login and
     * before the privacy list is set.
     */
    public interface ConnectionStateListener {
        void onLoggedIn();

        void onConnected();

        void onError();
    }
}
