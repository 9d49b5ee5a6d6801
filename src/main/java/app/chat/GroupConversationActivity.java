/*
 * Shows one group conversation: it reads the group's row and members from a content provider,
 * lists the group's stored messages in pages of up to 26 rows with date separators between days,
 * and sends text and media messages to every member's address in memberNames. Incoming messages,
 * status changes and connection events arrive through listener callbacks and reach the shared
 * messages list through the handler or runOnUiThread. onResume registers the screen with the
 * connection manager, reloads the group and reports presence, and onPause clears those
 * registrations. A message menu, a timer list for self-expiring messages and a delivery-details
 * panel open over the list, and onBackPressed closes whichever is open before it leaves the
 * screen.
 */
package app.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.groups.manage.GroupPresence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.json.JSONArray;
import org.json.JSONException;

import x.ᵩ;

/**
 * The activity is its own listener for chat events, connection state and reconnects: onCreate and
 * onResume hand it to the connection manager, and the message adapter receives it as a constructor
 * argument.
 */
public class GroupConversationActivity extends SecureActivity implements ChatEventListener, TopRowListener, ReconnectListener, XmppManager.ConnectionStateListener {

    /**
     * Byte table read only by unscramble, which also takes all three of its arguments from index 4
     * when copyMessage calls it.
     */
    private static final byte[] scrambleKey = { 112, (byte) 158, (byte) 251, 127, 0 };
    /**
     * Group identifier from the "login" extra. It is the _pqid key of the group row and the
     * _group_pqid key of the group's message rows.
     */
    String login = "";
    private String subject = "";
    /**
     * Created in onCreate from the login extra. loadGroup then fills in its image, subject, row id
     * and member list.
     */
    GroupInfo groupInfo;

    ListView messageList;
    private EditText messageInput;
    ImageView photo;
    ImageView convImage;
    ImageView convPhoto;
    ImageView convVideo;
    ImageView convMic;
    ImageView clockIcon;
    private TextView recordTime;
    ListView timerList;

    ChatMessageAdapter messageAdapter;
    private SharedPreferences prefs;

    /**
     * Shared with messageAdapter. After each load it runs oldest first and holds both message rows
     * and date separators (kind 3).
     */
    ArrayList<CacheEntry> messages;
    private CacheEntry selectedMessage = null;
    Handler handler;
    PQChat app;
    /**
     * While true, the image, photo and video buttons do nothing.
     */
    boolean sendLocked = false;
    private boolean alive = true;
    /**
     * Day of the entry read last while loadMessages walks back. It is kept between pages so that a
     * separator still falls on a day change that spans two pages.
     */
    private Calendar lastDate;
    /**
     * Turned on by the clock button. It makes the next text or media message carry
     * getTimerSeconds() as its lifetime and is cleared after each send.
     */
    boolean timerEnabled = false;
    MediaScannerConnection mediaScanner;
    private PinPadView pinView;
    ArrayList<ContactInfo> deliveryStatuses;
    ArrayList<SelectableItem> timerOptions;
    TimerAdapter timerAdapter;
    /**
     * Number of message rows the group had at the last loadMessages, or -1 before any.
     * onTopRowShown stops paging once unreadOffset reaches it.
     */
    private int totalCount = -1;
    /**
     * Page budget, reset to 25 on each loadMessages and lowered once per row. The walk stops once
     * it falls below zero, so one page holds up to 26 rows.
     */
    private int remainingLoad = 25;
    private View footer;
    private boolean isOwner = false;
    /**
     * Owner address from the group row, passed on to the profile screen along with isOwner.
     */
    private String owner = " ";
    AnimationHelper animator;

    TextView groupName;
    TextView groupMembers;
    View timingView;
    View attachesView;
    View messMenu;
    View messMenuCover;
    TextView messCopyText;
    ImageView messCopy;
    View messForward;
    View messForwardText;

    /**
     * Lowercased addresses of groupInfo.members, in the same order, used as the recipients of
     * every send.
     */
    String[] memberNames;
    /**
     * Set when a started activity returns RESULT_OK, so that the onResume that follows skips a
     * second loadGroup.
     */
    private boolean returnedFromActivity = false;
    /**
     * Starts from the "isActive" extra and is then overwritten from the group row's _is_active
     * column. An inactive group hides the footer and ignores online and offline changes.
     */
    private boolean isActive = true;

    /**
     * The cover is hidden at once, while the menu fades out through the animator.
     */
    final void hideMessageMenu() {
        animator.hideView(messMenu);
        messMenuCover.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the delivery panel for one message. array holds delivery row ids. The whole delivery
     * table is scanned, and each row whose _id appears in the array becomes one ContactInfo, in
     * cursor order. Sent and transit times come from the first match only. The other three fields
     * count the members that have a non-zero time, so timestamps 0, t and t for delivered show
     * "2/3".
     */
    final void showDeliveryDetails(JSONArray array) {
        if (array != null) {
            if (deliveryStatuses != null) {
                deliveryStatuses.clear();
                deliveryStatuses = null;
            }
            // The title and member line change before any row is matched, and closeMessagePanel is
            // what puts them back.
            groupName.setText(getResources().getString(R.string.t_title));
            groupMembers.setVisibility(View.INVISIBLE);
            String[] projection = {"_id", "_xmpp_id", "_sent", "_transit", "_delivered", "_displayed", "_acknowledge"};
            deliveryStatuses = new ArrayList<>();
            // No selection is passed, so every delivery row is read and checked against every id
            // in the array.
            Cursor cursor = getContentResolver().query(DeliveryContract.CONTENT_URI, projection, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    for (int j = 0; j < array.length(); j++) {
                        // An element that is not an integer leaves id at -1, which then matches
                        // only a row with _id -1.
                        int id = -1;
                        try {
                            id = array.getInt(j);
                        } catch (JSONException ignore) {
                        }
                        // An id that appears twice in the array adds the same row twice and raises
                        // both counts.
                        if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                            ContactInfo status = new ContactInfo(cursor.getString(cursor.getColumnIndex("_xmpp_id")));
                            status.sentTime = cursor.getLong(cursor.getColumnIndex("_sent"));
                            status.transitTime = cursor.getLong(cursor.getColumnIndex("_transit"));
                            status.deliveredTime = cursor.getLong(cursor.getColumnIndex("_delivered"));
                            status.displayedTime = cursor.getLong(cursor.getColumnIndex("_displayed"));
                            status.acknowledgedTime = cursor.getLong(cursor.getColumnIndex("_acknowledge"));
                            deliveryStatuses.add(status);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // With no matching row the panel stays as it was and is not shown.
            if (deliveryStatuses.size() > 0) {
                TextView sentView = (TextView) findViewById(R.id.sent);
                // A stored time of 0 means the step has not happened yet, so the field is left
                // empty.
                if (deliveryStatuses.get(0).sentTime != 0L)
                    sentView.setText(AppUtils.formatDateTime(deliveryStatuses.get(0).sentTime, this));
                else
                    sentView.setText("");
                TextView transitView = (TextView) findViewById(R.id.transit);
                if (deliveryStatuses.get(0).transitTime != 0L)
                    transitView.setText(AppUtils.formatDateTime(deliveryStatuses.get(0).transitTime, this));
                else
                    transitView.setText("");
                TextView deliveredView = (TextView) findViewById(R.id.delivered);
                int delivered = 0;
                for (int j = 0; j < deliveryStatuses.size(); j++) {
                    if (deliveryStatuses.get(j).deliveredTime != 0L)
                        delivered++;
                }
                deliveredView.setText(String.valueOf(delivered) + "/" + String.valueOf(deliveryStatuses.size()));
                TextView displayedView = (TextView) findViewById(R.id.displayed);
                int displayed = 0;
                for (int j = 0; j < deliveryStatuses.size(); j++) {
                    if (deliveryStatuses.get(j).displayedTime != 0L)
                        displayed++;
                }
                displayedView.setText(String.valueOf(displayed) + "/" + String.valueOf(deliveryStatuses.size()));
                TextView ackView = (TextView) findViewById(R.id.ack);
                int acknowledged = 0;
                for (int j = 0; j < deliveryStatuses.size(); j++) {
                    if (deliveryStatuses.get(j).acknowledgedTime != 0L)
                        acknowledged++;
                }
                ackView.setText(String.valueOf(acknowledged) + "/" + String.valueOf(deliveryStatuses.size()));
                // The panel only animates in from GONE. A panel that is already shown just gets
                // new values.
                if (timingView.getVisibility() == View.GONE) {
                    timingView.startAnimation(animator.showAnimation);
                    timingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Swaps a message for the updated copy with the same server id, compared without case. An
     * entry whose rowId is -1 is only removed and never re-added.
     */
    final void replaceMessage(CacheEntry entry) {
        int position = -1;
        for (int j = 0; j < messages.size(); j++) {
            // Entries with a null serverId, such as date separators, are never matched.
            if (messages.get(j).serverId != null && messages.get(j).serverId.compareToIgnoreCase(entry.serverId) == 0) {
                position = j;
                break;
            }
        }
        if (position != -1) {
            messages.remove(position);
            // The list is told of the row gone, also when no copy follows (a send that failed).
            handler.post(new AdapterRefreshRunnable(this));
        }
        // The updated copy is appended at the end rather than put back where it was, so it moves
        // to the bottom of the list. The scroll is posted 500 ms after the refresh.
        if (entry.rowId != -1) {
            messages.add(entry);
            handler.post(new AdapterRefreshRunnable(this));
            // This local handler shadows the field. ScrollToBottomRunnable receives it as well as
            // the activity.
            final Handler handler = new Handler();
            final int delay = 500;
            handler.postDelayed(new ScrollToBottomRunnable(this, handler), delay);
        }
        timerEnabled = false;
    }

    /**
     * Reports presence in the group to the server along with the seconds since the group row's
     * _last_update, so the server knows how far back the client last got news.
     */
    private void sendPresence() {
        if (login == null)
            return;
        String[] projection = {"_pqid", "_last_update"};
        Calendar cal = Calendar.getInstance();
        long ref = cal.getTimeInMillis();
        // If the group has no row, last equals now and the gap is (0 + 999) / 1000 = 0 seconds.
        long last = ref;
        String where = "(_pqid = ?)";
        Cursor cursor = getContentResolver().query(GroupContract.CONTENT_URI, projection, where, new String[]{login}, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            last = cursor.getLong(cursor.getColumnIndex("_last_update"));
        }
        cursor.close();
        // Milliseconds are turned into whole seconds, rounded up so that what came in the part
        // second after the last update is asked for too: a gap of 124001 ms gives 125.
        int elapsed = (int)((ref - last + 999)/1000);
        XmppManager.sendPacket(new GroupPresence(login, elapsed));
    }

    /**
     * Reads the extras, cancels the notification that opened the screen, wires up the views and
     * listeners, and builds the timer list. Messages are not read here, because onResume calls
     * loadGroup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_conversation);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // login is only replaced when the extra is present. Otherwise it keeps its default
            // value and groupInfo stays null.
            if (extras.getString("login", null) != null) {
                login = extras.getString("login", null);
                if (login == null) {
                    finish();
                }
                else {
                    groupInfo = new GroupInfo(login);
                }
            }
            isActive = extras.getBoolean("isActive", true);
            // Id of the notification to dismiss. -1 means the screen was not opened from a
            // notification.
            int notificationId = extras.getInt("id", -1);
            if (extras.getString("subject") != null) {
                subject = extras.getString("subject");
            }
            if (notificationId != -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        }

        pinView = (PinPadView)findViewById(R.id.pin);
        app = (PQChat)getApplication();
        pinView.setOnUnlockListener(new PinUnlockListener(this));
        attachments = new MediaCapture(this);
        // No key is set on the capture helper for group media.
        attachments.key = null;
        attachments.listener = new AttachmentListener(this);
        // The "d3" entry of these preferences holds the index of the timer option chosen last,
        // with 1 (30 seconds) as the default.
        prefs = getSharedPreferences("a1", 0);
        XmppManager.getInstance().connectionListener = this;
        // The screen counts as online until a connection event says otherwise.
        online = true;
        animator = new AnimationHelper(this);

        handler = new Handler();
        messages = new ArrayList<>();
        messageList = (ListView)findViewById(R.id.messages);
        messageList.setDividerHeight(0);
        // The same listener goes to the click and long-click listeners below, so that they can see
        // the direction of the last swipe.
        SwipeTouchListener touchListener = new SwipeTouchListener();
        messageList.setOnTouchListener(touchListener);

        pendingText = "";
        messageAdapter = new ChatMessageAdapter(this, messages, this, false);
        messageAdapter.isGroup = true;
        // Automatic media download follows the online state, and onLoggedIn and setOffline update
        // it.
        messageAdapter.autoDownload = online;
        messageAdapter.senderName = groupInfo.login;
        messageList.setAdapter(messageAdapter);

        footer = findViewById(R.id.footer);
        photo = (ImageView)findViewById(R.id.photo);
        timingView = findViewById(R.id.timing_view);
        timingView.setVisibility(View.GONE);
        messageInput = (EditText)findViewById(R.id.message);
        groupName = (TextView)findViewById(R.id.group_name);
        groupMembers = (TextView)findViewById(R.id.group_members);
        messForward = findViewById(R.id.mess_forward);
        messForwardText = findViewById(R.id.mess_forward_text);

        View line = findViewById(R.id.dotted_line);
        line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        attachesView = findViewById(R.id.attaches);
        convImage = (ImageView)findViewById(R.id.conv_image);
        convPhoto = (ImageView) findViewById(R.id.conv_photo);
        convVideo = (ImageView) findViewById(R.id.conv_video);
        convMic = (ImageView) findViewById(R.id.conv_mic);
        clockIcon = (ImageView) findViewById(R.id.clock);
        recordTime = (TextView) findViewById(R.id.record_time);

        messMenu = findViewById(R.id.mess_menu);
        messMenu.setVisibility(View.INVISIBLE);
        messMenuCover = findViewById(R.id.mess_menu_cover);
        messMenuCover.setVisibility(View.INVISIBLE);
        messCopy = (ImageView)findViewById(R.id.mess_copy);
        messCopyText = (TextView)findViewById(R.id.mess_copy_text);
        attachments.statusView = recordTime;

        messageList.setOnItemLongClickListener(new GroupMessageLongClickListener(this, touchListener));
        messageList.setOnItemClickListener(new GroupMessageClickListener(this, touchListener));

        timerList = (ListView)findViewById(R.id.timer_list);
        timerList.setVisibility(View.INVISIBLE);
        // Nine options, indices 0 to 8. The stored "d3" index must fall inside this range.
        timerOptions = new ArrayList<>();
        // The order of these options must match the index table in getTimerSeconds.
        timerOptions.add(new SelectableItem("15 " + getString(R.string.seconds)));
        timerOptions.add(new SelectableItem("30 " + getString(R.string.seconds)));
        timerOptions.add(new SelectableItem("1 " + getString(R.string.minute_only)));
        timerOptions.add(new SelectableItem("5 " + getString(R.string.minutes)));
        timerOptions.add(new SelectableItem("30 " + getString(R.string.minutes)));
        timerOptions.add(new SelectableItem("1 " + getString(R.string.hour_only)));
        timerOptions.add(new SelectableItem("4 " + getString(R.string.hours)));
        timerOptions.add(new SelectableItem("1 " + getString(R.string.day)));
        timerOptions.add(new SelectableItem("7 " + getString(R.string.days)));
        timerOptions.get(prefs.getInt("d3", 1)).selected = true;
        timerList.smoothScrollToPosition(prefs.getInt("d3", 1));
        // Both colours share the same RGB, one fully opaque and one at alpha 0x66, about 40
        // percent.
        timerAdapter = new TimerAdapter(this, timerOptions, 0xffdf7d0a, 0x66df7d0a);
        timerList.setAdapter(timerAdapter);
        timerList.setDividerHeight(0);
        timerList.setOnItemClickListener(new GroupTimerOptionClickListener(this));
        updateFooter();

        // A second delayed scroll, 750 ms after layout, brings the newest message into view.
        final Handler handler = new Handler();
        final int delay = 750;
        handler.postDelayed(new ScrollToBottomRunnable(this, handler), delay);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause gave connection events up; the screen takes them again.
        XmppManager.getInstance().connectionListener = this;
        // Applies the offline state again, since it may have changed while the screen was away.
        if (!online)
            setOffline();
        // For an inactive group the screen does not connect, register itself or send presence; it
        // only reloads the group.
        if (isActive) {
            if (!XmppManager.getInstance().connection.isConnected())
                XmppManager.getInstance().connect();
            // After coming back from a started activity with a result, onActivityResult has already
            // reloaded the group, so this step is skipped that once.
            if (!returnedFromActivity && login != null)
                loadGroup(login);
            returnedFromActivity = false;
            // isActive is checked again because loadGroup has just read it again from the group
            // row.
            if (isActive && groupInfo != null) {
                XmppManager manager = XmppManager.getInstance();
                manager.statusListener = this;
                // Marks this group as the chat on screen while it is in front.
                manager.activeChatJid = groupInfo.login;
                sendPresence();
                return;
            }
        }
        else {
            if (login != null)
                loadGroup(login);
        }
    }

    /**
     * Reverses the registrations made in onResume. Status events go back to the application's
     * instance, or to no listener when there is none.
     */
    @Override
    public void onPause() {
        super.onPause();

        XmppManager manager = XmppManager.getInstance();
        manager.connectionListener = null;
        manager.activeChatJid = null;
        if (PQChat.instance != null)
            manager.statusListener = PQChat.instance;
        else
            manager.statusListener = null;
    }

    /**
     * The adapter is marked inactive and the capture helper releases its media before the screen
     * goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        alive = false;
        messageAdapter.active = false;
        attachments.releaseMedia();
    }

    /**
     * Reloads the group from its row, matched by _pqid. With no row the activity finishes.
     * Otherwise it sets isActive, image, subject and row id, rebuilds the member list from the
     * _members JSON array, builds memberNames, reads the messages again from the newest row, and
     * refreshes the header on the UI thread.
     */
    private void loadGroup(String jid) {
        boolean close = false;
        String[] projection = {"_id", "_pqid", "_last_update", "_members", "_owner", "_image", "_is_active", "_subject"};
        String where = "(_pqid = ?)";

        Cursor cursor = getContentResolver().query(GroupContract.CONTENT_URI, projection, where, new String[]{jid}, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Zero marks an inactive group and any other value an active one.
            if (cursor.getInt(cursor.getColumnIndex("_is_active")) == 0)
                isActive = false;
            else
                isActive = true;
            groupInfo.loadImage(cursor.getString(cursor.getColumnIndex("_image")), null);
            groupInfo.subject = cursor.getString(cursor.getColumnIndex("_subject"));
            groupInfo.rowId = cursor.getInt(cursor.getColumnIndex("_id"));

            // If _members is not valid JSON, the member list and owner are left as they were.
            JSONArray memberIds = null;
            try {
                memberIds = new JSONArray(cursor.getString(cursor.getColumnIndex("_members")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (memberIds != null) {
                ArrayList<GroupMember> members = new ArrayList<>();
                owner = cursor.getString(cursor.getColumnIndex("_owner"));
                // When the local user owns the group, a "you" entry is put first in the list.
                if (owner.compareToIgnoreCase(XmppManager.getCurrentUser().toLowerCase()) == 0) {
                    GroupMember local = new GroupMember(XmppManager.getCurrentUser());
                    local.displayName = getResources().getString(R.string.you);
                    members.add(local);
                    isOwner = true;
                }
                for (int j = 0; j < memberIds.length(); j++) {
                    GroupMember member = null;
                    try {
                        member = new GroupMember(memberIds.getString(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (member != null) {
                        if (member.jid.compareToIgnoreCase(XmppManager.getCurrentUser()) == 0)
                            member.displayName = getResources().getString(R.string.you);
                        else {
                            // For a known contact only the nickname is copied. The avatar is only
                            // copied for a contact created on the spot below.
                            Contact contact = ContactLookup.find(member.jid);
                            if (contact != null) {
                                member.displayName = contact.nickname;
                            }
                            else {
                                // An address with no known contact gets one from the connection
                                // manager. Without a nickname it shows the "unknown" text.
                                contact = XmppManager.getInstance().createContact(member.jid);
                                if (contact.avatar != null) {
                                    member.avatar = contact.avatar;
                                }
                                if (contact.nickname != null) {
                                    member.displayName = contact.nickname;
                                }
                                else {
                                    Context context = PQChat.getContext();
                                    member.displayName = context.getResources().getString(R.string.unknown);
                                }
                            }
                        }
                        members.add(member);
                    }
                }
                groupInfo.members = members;
            }
        }
        else
            close = true;
        cursor.close();

        // The cursor is closed before finish runs, so close only records the decision.
        if (close) {
            finish();
        }
        else if (groupInfo != null) {
            memberNames = new String[groupInfo.members.size()];
            int k = 0;
            for (int j = 0; j < groupInfo.members.size(); j++) {
                String memberJid = groupInfo.members.get(j).jid;
                memberNames[k] = memberJid.toLowerCase();
                k++;
            }
            // Read anew from the newest row, so that what was stored while the screen was away is
            // listed, and nothing twice.
            messages.clear();
            loadMessages();
            // Updates the header views on the UI thread.
            runOnUiThread(new GroupRefreshRunnable(this));
        }
    }

    /**
     * Reads one page of the group's messages. The reading starts just before those already loaded,
     * so repeated calls bring in older pages. Rows come in the provider's default order and are
     * read backward from the end. The list is reversed so it runs newest first while entries are
     * appended, and reversed back at the end. Expired entries are then wiped.
     */
    private void loadMessages() {
        // An existing list is turned newest first again, so that older rows can be appended at its
        // end.
        if (messages.size() > 0)
            Collections.reverse(messages);
        else
            lastDate = Calendar.getInstance();
        remainingLoad = 25;

        String[] projection = {"_id", "_user", "_type", "_time", "_time_id", "_expiry", "_body", "_status", "_flag",
                               "_server_id", "_media", "_group_pqid"};
        String where = "(_group_pqid = ?)";

        Cursor cursor = getContentResolver().query(ConversationProvider.CONTENT_URI, projection, where, new String[]{login}, null);
        if (cursor.getCount() > 0) {
            totalCount = cursor.getCount();
            int loaded = 0;
            for (int j = 0; j < messages.size(); j++) {
                // Date separators (kind 3) are no rows of the table.
                if (messages.get(j).kind != 3)
                    loaded++;
            }
            // From before the first row, move(n) lands on row n-1. For example, 100 rows with
            // nothing loaded starts at row 99, the newest, and with 26 loaded at row 73.
            cursor.move(totalCount - loaded);

            while (!cursor.isBeforeFirst()) {
                long time = cursor.getLong(cursor.getColumnIndex("_time"));
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(time);
                // A separator is added when the calendar day changes. It carries the newer day,
                // lastDate, and is appended after that day's entries. After the final reverse it
                // sits just above them.
                if (day.get(Calendar.DAY_OF_MONTH) != lastDate.get(Calendar.DAY_OF_MONTH) || day.get(Calendar.MONTH) != lastDate.get(Calendar.MONTH) || day.get(Calendar.YEAR) != lastDate.get(Calendar.YEAR)) {
                    if (messages.size() > 0) {
                        CacheEntry separator = new CacheEntry(AppUtils.formatDateWithWeekday(lastDate.getTimeInMillis(), this), 3);
                        messages.add(separator);
                    }
                    lastDate.setTimeInMillis(day.getTimeInMillis());
                }
                CacheEntry entry = new CacheEntry(cursor.getString(cursor.getColumnIndex("_body")),
                        cursor.getInt(cursor.getColumnIndex("_type")));
                entry.user = cursor.getString(cursor.getColumnIndex("_user"));
                entry.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
                entry.timestamp = time;
                // Sender name and avatar come from the matching member. A sender who is not in the
                // member list keeps neither.
                for (int j = 0; j < groupInfo.members.size(); j++) {
                    GroupMember member = groupInfo.members.get(j);
                    if (entry.user.compareToIgnoreCase(member.jid) == 0) {
                        if (member.avatar != null)
                            entry.thumbnail = groupInfo.members.get(j).avatar;
                        if (member.displayName != null)
                            entry.fileName = groupInfo.members.get(j).displayName;
                    }
                }

                // _time_id holds either a JSON array of delivery ids or a single delivery row id
                // that goes in timeId.
                if (cursor.getString(cursor.getColumnIndex("_time_id")) != null) {
                    JSONArray deliveryIds = null;
                    try {
                        deliveryIds = new JSONArray(cursor.getString(cursor.getColumnIndex("_time_id")));
                    } catch (JSONException ignore) {
                    }
                    if (deliveryIds != null)
                        entry.items = deliveryIds;
                    else
                        entry.timeId = cursor.getInt(cursor.getColumnIndex("_time_id"));
                }
                entry.status = cursor.getInt(cursor.getColumnIndex("_status"));
                // Status 4 marks a message that has been acknowledged.
                if (entry.status == 4)
                    entry.acknowledged = true;
                entry.flag = cursor.getInt(cursor.getColumnIndex("_flag"));
                entry.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                entry.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
                entry.expiry = cursor.getLong(cursor.getColumnIndex("_expiry"));
                entry.groupId = cursor.getString(cursor.getColumnIndex("_group_pqid"));
                messages.add(entry);

                remainingLoad--;
                // The oldest row has no older row to trigger its separator, so it gets one here.
                if (cursor.getPosition() == 0) {
                    CacheEntry separator = new CacheEntry(AppUtils.formatDateWithWeekday(lastDate.getTimeInMillis(), this), 3);
                    messages.add(separator);
                }
                // After 26 rows the budget is -1. moveToFirst followed by moveToPrevious puts the
                // cursor before the first row and ends the loop.
                if (remainingLoad < 0)
                    cursor.moveToFirst();
                cursor.moveToPrevious();
            }
        }
        cursor.close();
        Collections.reverse(messages);
        expireMessages();
    }

    /**
     * Wipes read messages whose time has run out. For every entry with a positive expiry and
     * status 3 or more, once the expiry time has passed, _expiry is cleared in the row and in
     * memory. For received entries (kind 0), the text is replaced by a random string of the same
     * length, the stored body becomes its encoded Base64 form, and the media file and its ".thumb"
     * file are erased.
     */
    private void expireMessages() {
        for (int j = 0; j < messages.size(); j++) {
            if (messages.get(j).expiry > 0 && messages.get(j).status >= 3) {
                // expiry holds an absolute expiry time in milliseconds, so a result of zero
                // or less means the time has passed.
                double difference = messages.get(j).expiry - Calendar.getInstance().getTimeInMillis();
                double remainder =  Math.floor(difference);
                // The double-to-int cast saturates, so a gap longer than about 24.8 days becomes
                // Integer.MAX_VALUE and still counts as not expired.
                if ((int)remainder <= 0) {
                    String path = ConversationProvider.CONTENT_URI + "/" + messages.get(j).rowId;
                    Uri base = Uri.parse(path);
                    ContentValues values = new ContentValues();
                    values.put("_expiry", 0);
                    String text = AppUtils.generateRandomString(messages.get(j).text.length());
                    messages.get(j).expiry = 0;
                    if (messages.get(j).kind == 0) {
                        messages.get(j).text = text;
                        // getBytes uses the platform's default charset.
                        byte[] bytes = text.getBytes();
                        byte[] encoded;
                        // the encoder is resolved and invoked by name
                        try {
                            encoded = (byte[]) Loader.loadClass("x.\u1d69").getMethod("\u02ca", byte[].class).invoke(null, new Object[]{bytes});
                        } catch (Throwable e) {
                            // The reflective call wraps failures, so the cause is rethrown as it
                            // is and unchecked.
                            throw sneakyThrow(e.getCause());
                        }
                        // If the encoder returns null, the random text is stored as it is.
                        if (encoded != null)
                            text = Base64.encodeToString(encoded, Base64.DEFAULT);
                        values.put("_body", text);
                        AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(j).mediaType, messages.get(j).serverId));
                        AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(j).mediaType, messages.get(j).serverId + ".thumb"));
                    }
                    PQChat.getContext().getContentResolver().update(base, values, null, null);
                }
            }
        }
    }

    /**
     * An active group shows the footer and attaches the touch listener again on each call. An
     * inactive one only hides the footer.
     */
    final void updateFooter() {
        if (isActive) {
            footer.setVisibility(View.VISIBLE);
            attachesView.setOnTouchListener(new GroupAttachTouchListener(this));
        }
        else {
            footer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back closes one layer at a time, in this order: the delivery panel, the message menu, the
     * timer list, and then the screen itself.
     */
    @Override
    public void onBackPressed() {
        if (timingView.getVisibility() == View.GONE) {
            if (messMenu.getVisibility() == View.VISIBLE) {
                animator.hideView(messMenu);
                messMenuCover.setVisibility(View.INVISIBLE);
            }
            else if (timerList.getVisibility() == View.VISIBLE) {
                timerEnabled = false;
                resetModeIcons();
            }
            else {
                // When the app is locked, finish is also called on the instance from getInstance()
                // before the screen goes back.
                if (app.locked) {
                    PQChat.getInstance().finish();
                }
                super.onBackPressed();
            }
        }
        else
            closeMessagePanel();
    }

    /**
     * Single click handler for the views of this screen, dispatched by view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo:
                if (isActive) {
                    // Connection events are not delivered while the profile screen is open.
                    // onResume registers the screen again.
                    XmppManager.getInstance().connectionListener = null;
                    Intent intent = new Intent(this, GroupProfileActivity.class);
                    intent.putExtra("login", login);
                    intent.putExtra("subject", subject);
                    intent.putExtra("isOwner", isOwner);
                    intent.putExtra("Owner", owner);
                    // Request code 4201 is what onActivityResult uses to recognise the profile
                    // result.
                    startActivityForResult(intent, 4201);
                }
                break;
            case R.id.back:
                if (timingView.getVisibility() == View.GONE)
                    finish();
                else
                    closeMessagePanel();
                break;
            case R.id.send:
                // Sending does nothing while offline. The input is cleared even when it held only
                // empty text.
                if (online) {
                    String out = messageInput.getText().toString();
                    messageInput.setText("");
                    if (out.length() > 0) {
                        if (timerList.getVisibility() == View.VISIBLE)
                            resetModeIcons();
                        // -1 means no expiry. With the timer on, the lifetime in seconds is stored
                        // as it is, not as a time of day.
                        long life = -1;
                        if (timerEnabled)
                            life = getTimerSeconds();
                        // Message id: an app prefix, the current time in milliseconds as hex, and
                        // a random code, all lowercased. A time of 1000000 ms gives "f4240" in the
                        // middle.
                        String xmppId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
                        CacheEntry entry = new CacheEntry(out, 1, (byte) 0);
                        entry.timestamp = Calendar.getInstance().getTimeInMillis();
                        entry.serverId = xmppId;
                        entry.expiry = life;
                        boolean isAccessible = XmppManager.getInstance().isNetworkAvailable();
                        // The status is 1 when the network is reachable and 0 otherwise, and the
                        // entry keeps the same value.
                        int status = 0;
                        if (isAccessible)
                            status = 1;
                        byte flag = 0;
                        // Stores the message and queues it for every member address. The result
                        // supplies the row id and the delivery ids kept on the entry.
                        ByteUtil results = XmppManager.getInstance().storeAndEnqueueGroupMessage(this, login, out, xmppId, flag, memberNames, status, life);
                        entry.rowId = results.id;
                        entry.items = results.items;
                        entry.status = status;
                        entry.mediaType = 0;
                        // A rowId of -1 means the message was not stored, so it is not shown.
                        if (entry.rowId != -1) {
                            messages.add(entry);
                            handler.post(new AdapterRefreshRunnable(this));
                            final Handler handler = new Handler();
                            final int delay = 500;
                            handler.postDelayed(new ScrollToBottomRunnable(this, handler), delay);
                        }
                    }
                    // The timer applies to one send only and is cleared even when nothing was
                    // sent.
                    timerEnabled = false;
                }
                break;
            case R.id.conv_image:
                if (!online || sendLocked)
                    break;
                // Lets the user pick an image already on the device. onActivityResult sends it as
                // request 97.
                final Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 97);
                break;
            case R.id.conv_photo:
                if (!online || sendLocked)
                    break;
                startActivityForResult(attachments.createPhotoIntent(), 98);
                break;
            case R.id.conv_video:
                if (!online || sendLocked)
                    break;
                startActivityForResult(attachments.createVideoIntent(), 99);
                break;
            // Toggles timer mode. Turning it on hides the message menu, shows the timer list and
            // switches the four attach icons to their timer versions. A second tap undoes this
            // through resetModeIcons.
            case R.id.clock:
                if (!online)
                    break;
                if (timerList.getVisibility() == View.VISIBLE) {
                    timerEnabled = false;
                    resetModeIcons();
                }
                else {
                    timerEnabled = true;
                    animator.hideView(messMenu);
                    messMenuCover.setVisibility(View.INVISIBLE);
                    animator.showView(timerList);
                    convImage.setImageResource(R.drawable.conv_image_timer);
                    convPhoto.setImageResource(R.drawable.conv_photo_timer);
                    convVideo.setImageResource(R.drawable.conv_video_timer);
                    convMic.setImageResource(R.drawable.conv_mic_timer);
                    clockIcon.setImageResource(R.drawable.clock_off);
                }
                break;
            case R.id.mess_menu_cover:
                if (messMenu.getVisibility() == View.VISIBLE) {
                    animator.hideView(messMenu);
                    messMenuCover.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.mess_flag:
            case R.id.mess_flag_text:
                toggleFlag();
                break;
            case R.id.mess_acknow:
            case R.id.mess_acknow_text:
                animator.hideView(messMenu);
                messMenuCover.setVisibility(View.INVISIBLE);
                break;
            case R.id.mess_copy:
            case R.id.mess_copy_text:
                // Media type 0 means plain text, so it is copied to the clipboard. Any other value is a
                // media type, so the file is exported.
                if (messages.get(selectedIndex).mediaType == 0)
                    copyMessage();
                else
                    exportMessage();
                break;
            case R.id.mess_forward:
            case R.id.mess_forward_text:
                animator.hideView(messMenu);
                messMenuCover.setVisibility(View.INVISIBLE);
                // The picker opens after the menu is hidden, and GroupForwardListener receives the
                // contact that was picked.
                BuddyPickerDialog picker = new BuddyPickerDialog(this, true);
                picker.listener = new GroupForwardListener(this);
                picker.show();
                break;
            case R.id.mess_del:
            case R.id.mess_del_text:
                deleteMessage();
                break;
            // These three dialogs list deliveryStatuses from the last showDeliveryDetails, in
            // modes 0, 1 and 2 for delivered, displayed and acknowledged.
            case R.id.delivered_click:
                BuddyAlertDialog buddyDeliver = new BuddyAlertDialog(this, 0, deliveryStatuses);
                buddyDeliver.show();
                break;
            case R.id.displayed_click:
                BuddyAlertDialog buddyRead = new BuddyAlertDialog(this, 1, deliveryStatuses);
                buddyRead.show();
                break;
            case R.id.acknowledge_click:
                BuddyAlertDialog buddyAcknow = new BuddyAlertDialog(this, 2, deliveryStatuses);
                buddyAcknow.show();
                break;
        }
    }

    /**
     * Handles only RESULT_OK. The group is reloaded and presence or the offline state is applied
     * again first. Request 4201 is the profile screen's answer. Requests 97 to 100 add a media
     * entry to the list at once and start a background task that prepares and sends the media.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            returnedFromActivity = true;
            Bundle results = null;
            loadGroup(login);
            if (!online)
                setOffline();
            else
                sendPresence();
            if (requestCode == 4201) {
                results = intent.getExtras();
                if (results != null) {
                    // "group exit" 0 deletes only the group row. 1 also deletes every listed
                    // message row, its delivery row and its media files, then closes this screen
                    // with RESULT_OK. Any other value changes nothing.
                    int exitMode = results.getInt("group exit", -1);
                    if (exitMode == 0) {
                        if (groupInfo.rowId != -1) {
                            String path = GroupContract.CONTENT_URI + "/" + groupInfo.rowId;
                            Uri base = Uri.parse(path);
                            getContentResolver().delete(base, null, null);
                        }
                    }
                    else if (exitMode == 1) {
                        if (groupInfo.rowId != -1) {
                            String path = GroupContract.CONTENT_URI + "/" + groupInfo.rowId;
                            Uri base = Uri.parse(path);
                            getContentResolver().delete(base, null, null);
                        }
                        for (int j = 0; j < messages.size(); j++) {
                            if (messages.get(j).rowId != -1) {
                                String path = ConversationProvider.CONTENT_URI + "/" + messages.get(j).rowId;
                                Uri base = Uri.parse(path);
                                getContentResolver().delete(base, null, null);
                            }
                            if (messages.get(j).timeId != -1) {
                                String path = DeliveryContract.CONTENT_URI + "/" + messages.get(j).timeId;
                                Uri base = Uri.parse(path);
                                getContentResolver().delete(base, null, null);
                            }

                            AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(j).mediaType, messages.get(j).serverId));
                            AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(j).mediaType, messages.get(j).serverId + ".thumb"));
                        }
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    }
                }
                return;
            }
            byte msgType = 0;
            String properties = "";
            // Requests 97 and 98 are images (type 2) and 99 is video (type 3). Request 100 keeps
            // type 0 and empty text.
            switch (requestCode) {
                case 97:
                    msgType = 2;
                    properties = "image";
                    break;
                case 98:
                    msgType = 2;
                    properties ="image";
                    break;
                case 99:
                    msgType = 3;
                    properties = "video";
            }
            String packetId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode())
                    .toLowerCase(Locale.getDefault());
            CacheEntry entry = new CacheEntry(properties, 1, (byte) 0);
            entry.mediaType = msgType;
            entry.groupId = groupInfo.login;
            long life = -1;
            if (timerEnabled)
                life = getTimerSeconds();
            entry.timestamp = Calendar.getInstance().getTimeInMillis();
            entry.serverId = packetId;
            entry.expiry = life;
            // The entry is listed before its media task runs, so it shows while the upload is in
            // progress.
            messages.add(entry);
            handler.post(new AdapterRefreshRunnable(this));
            final Handler handler = new Handler();
            final int delay = 500;
            handler.postDelayed(new ScrollToBottomRunnable(this, handler), delay);
            if (timerList.getVisibility() == View.VISIBLE)
                resetModeIcons();
            timerEnabled = false;

            // The tasks run on the shared thread pool, so several attachments can be handled at
            // the same time.
            MediaCapture capture = attachments;
            String[] recipients = memberNames;
            switch (requestCode) {
                case 97:
                    // A picked image is read from the content Uri turned into a file path. Camera
                    // photo and video use the path the capture helper wrote to.
                    if (intent.getData() != null) {
                        Uri uri = intent.getData();
                        String location = AppUtils.getPathFromUri(capture.context, uri);
                        capture.new ImageTask(false, entry, recipients, (byte)0).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{location});
                    }
                    break;
                case 98:
                    // The first argument is true for a photo taken with the camera and false for a
                    // picked image (request 97).
                    capture.new ImageTask(true, entry, recipients, (byte)0).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{capture.outputPath});
                    break;
                case 99:
                    capture.new VideoTask(entry, recipients, (byte)0).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{capture.outputPath});
                    break;
                case 100:
                    capture.new UploadTask(entry, recipients, (byte)0).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{intent.getStringExtra("RESULT_PATH")});
                    break;
            }
        }
    }

    /**
     * Exports the selected media message to shared storage. Entries with mediaType 0 are ignored.
     */
    private void exportMessage() {
        animator.hideView(messMenu);
        messMenuCover.setVisibility(View.INVISIBLE);
        CacheEntry item = messages.get(selectedIndex);
        if (item != null) {
            if (item.mediaType > 0) {
                // Source is the stored media file. The export name is the message time formatted
                // by formatFileStamp.
                File path = AppUtils.getStorageFile(item.mediaType, item.serverId);
                new ExportMediaTask(item.mediaType).execute(new String[]{path.getAbsolutePath(), AppUtils.formatFileStamp(item.timestamp, this)});
            }
        }
    }

    /**
     * Copies one stored media file out to shared storage. The background step reads the whole
     * file, decodes it through the reflective call and writes it under the storage root with an
     * extension matching the media type. The UI step then reports where it went and has images
     * scanned.
     */
    final class ExportMediaTask extends AsyncTask {

        private int mediaType;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step ends.
         */
        private String savedPath;
        private GroupConversationActivity activity;

        public ExportMediaTask(int mediaType) {
            this.activity = GroupConversationActivity.this;
            this.mediaType = mediaType;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveMedia((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from saveMedia: true only when the output file was
            // written.
            if ((Boolean)result) {
                String text = activity.getResources().getString(R.string.export_copy_1);
                if (mediaType == 1)
                    text = text + " " + activity.getResources().getString(R.string.export_copy_audio);
                else if (mediaType == 2)
                    text = text + " " + activity.getResources().getString(R.string.export_copy_image);
                else if (mediaType == 3)
                    text = text + " " + activity.getResources().getString(R.string.export_copy_video);
                text = text + " " + activity.getResources().getString(R.string.export_copy_2);
                String title = activity.getResources().getString(R.string.export_title);
                BuddyAlertDialog notice = new BuddyAlertDialog(activity, title, text);
                notice.show();

                // Only images are passed to the media scanner, so that they show up in gallery
                // apps.
                if (mediaType == 2) {
                    activity.mediaScanner = new MediaScannerConnection(activity, new GroupAlbumScanClient(activity, savedPath));
                    activity.mediaScanner.connect();
                }
            }
        }

        private Boolean saveMedia(String... params) {
            File source = new File(params[0]);
            if (!source.exists())
                return false;
            // The whole file is read into one array sized from its length.
            byte[] snapshot = new byte[(int) source.length()];
            BufferedInputStream stream = null;
            try {
                stream = new BufferedInputStream(new FileInputStream(source));
                stream.read(snapshot, 0, snapshot.length);
                stream.close();
            } catch (FileNotFoundException ignore) {
                ignore.printStackTrace();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
            // Type 2 gives ".jpg", type 3 ".mp4", and any other type ".mp3".
            String extension = ".mp3";
            if (mediaType == 2)
                extension = ".jpg";
            else if (mediaType == 3)
                extension = ".mp4";
            File output = new File(AppUtils.getStorageRoot(), params[1] + extension);
            savedPath = output.getAbsolutePath();
            byte[] data;
            // the decoder is resolved and invoked by name
            try {
                // Decoding failures are rethrown unchecked through sneakyThrow, the same way as in
                // expireMessages.
                data = (byte[]) Loader.loadClass("x.\u1d69").getMethod("\u02cb", byte[].class).invoke(null, new Object[]{snapshot});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
            BufferedOutputStream outStream = null;
            try {
                outStream = new BufferedOutputStream(new FileOutputStream(output));
            } catch (FileNotFoundException ignore) {
                ignore.printStackTrace();
                return false;
            }
            try {
                outStream.write(data);
                outStream.flush();
                outStream.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Undoes the clock button's timer mode on screen: hides the timer list and restores the normal
     * icons. It leaves timerEnabled alone, which each caller clears itself.
     */
    final void resetModeIcons() {
        animator.hideView(timerList);
        messMenuCover.setVisibility(View.INVISIBLE);
        convImage.setImageResource(R.drawable.conv_image);
        convPhoto.setImageResource(R.drawable.conv_photo);
        convVideo.setImageResource(R.drawable.conv_video);
        convMic.setImageResource(R.drawable.conv_mic);
        clockIcon.setImageResource(R.drawable.clock_on);
    }

    private void copyMessage() {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clip label comes from unscramble. The copied text is the selected entry's text.
        ClipData clip = ClipData.newPlainText((unscramble(scrambleKey[4], scrambleKey[4], scrambleKey[4])).intern(),
                messages.get(selectedIndex).text);
        clipboard.setPrimaryClip(clip);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(PQChat.getContext(), AlarmReceiver.class);
        // The same broadcast Intent and request code 0 give a matching PendingIntent, so cancel
        // removes an earlier alarm and only one stays pending.
        PendingIntent pi = PendingIntent.getBroadcast(PQChat.getContext(), 0, intent, 0);
        am.cancel(pi);
        // RTC_WAKEUP fires AlarmReceiver 60 seconds after the copy, even when the device is
        // asleep.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, pi);
        animator.hideView(messMenu);
        messMenuCover.setVisibility(View.INVISIBLE);
    }

    private void deleteMessage() {
        animator.hideView(messMenu);
        messMenuCover.setVisibility(View.INVISIBLE);
        DeleteMessageDialog delete;
        // Kind 1, a message sent by this user, uses the single-argument dialog. Other kinds use
        // the byte variant.
        if (messages.get(selectedIndex).kind == 1)
            delete = new DeleteMessageDialog(this);
        else
            delete = new DeleteMessageDialog(this, (byte) 0);
        delete.listener = new MessageDeleteListener(this);
        delete.show();
    }

    /**
     * Flips the selected message's flag: 0 becomes 1 and any other value becomes 0. The new value
     * is written to both the entry and its row, and the adapter is reloaded.
     */
    private void toggleFlag() {
        if (selectedIndex != -1) {
            String path;
            ContentValues values = new ContentValues();
            if (messages.get(selectedIndex).flag == 0) {
                values.put("_flag", 1);
                messages.get(selectedIndex).flag = 1;
                path = ConversationProvider.CONTENT_URI + "/" + messages.get(selectedIndex).rowId;
                Uri base = Uri.parse(path);
                getContentResolver().update(base, values, null, null);
            }
            else {
                messages.get(selectedIndex).flag = 0;
                values.put("_flag", 0);
                path = ConversationProvider.CONTENT_URI + "/" + messages.get(selectedIndex).rowId;
                Uri base = Uri.parse(path);
                getContentResolver().update(base, values, null, null);
            }
            messageAdapter.setMessages(messages);
            messageAdapter.notifyDataSetChanged();
            animator.hideView(messMenu);
            messMenuCover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the chosen timer length in seconds. For example, index
     * 3 gives 300 and index 8 gives 604800. It returns -1 only if no case matches.
     */
    final long getTimerSeconds() {
        long seconds = -1;
        int selectedIdx = 0;
        // If several options are marked, the last one wins. With none marked the index stays 0,
        // which gives 15 seconds.
        for (int j = 0; j < timerOptions.size(); j++) {
            if (timerOptions.get(j).selected)
                selectedIdx = j;
        }
        if (selectedIdx == 0)
            seconds = 15;
        else if (selectedIdx == 1)
            seconds = 30;
        else if (selectedIdx == 2)
            seconds = 60;
        else if (selectedIdx == 3)
            seconds = 60 * 5;
        else if (selectedIdx == 4)
            seconds = 60 * 30;
        else if (selectedIdx == 5)
            seconds = 60 * 60;
        else if (selectedIdx == 6)
            seconds = 60 * 60 * 4;
        else if (selectedIdx == 7)
            seconds = 60 * 60 * 24;
        else if (selectedIdx == 8)
            seconds = 60 * 60 * 24 * 7;
        return seconds;
    }

    /**
     * Called when a group message arrives. offset is the stored row id and count the delivery row
     * id. A text message with a lifetime gets an absolute expiry: 30 seconds becomes now + 30000
     * ms, stored in _expiry. Text is marked read at once (status 3), and a displayed marker goes
     * to the sender 250 ms later. Media keeps status 2 and its raw seconds value.
     */
    @Override
    public final void onMessageReceived(final int offset, final int count, String body, String from, final int type, final String xmppId, long seconds) {
        CacheEntry entry = new CacheEntry(body, 0, (byte) 0);
        entry.rowId = offset;
        entry.mediaType = type;
        entry.timestamp = Calendar.getInstance().getTimeInMillis();
        entry.serverId = xmppId;
        entry.status = 2;
        entry.user = from;
        entry.timeId = count;
        entry.groupId = groupInfo.login;
        for (int j = 0; j < groupInfo.members.size(); j++) {
            GroupMember member = groupInfo.members.get(j);
            if (entry.user.compareToIgnoreCase(member.jid) == 0) {
                if (member.avatar != null)
                    entry.thumbnail = groupInfo.members.get(j).avatar;
                if (member.displayName != null)
                    entry.fileName = groupInfo.members.get(j).displayName;
            }
        }

        String path = ConversationProvider.CONTENT_URI + "/" + entry.rowId;
        Uri base = Uri.parse(path);
        entry.expiry = seconds;
        ContentValues values = new ContentValues();
        if (seconds != -1  && type == 0) {
            // seconds is a long, so seconds * 1000 is calculated in long and does not overflow at
            // int size.
            entry.expiry = Calendar.getInstance().getTimeInMillis() + seconds * 1000;
            values.put("_expiry", entry.expiry);
        }

        if (type == 0) {
            entry.status = 3;
            int status = 3;
            long now = Calendar.getInstance().getTimeInMillis();
            AppUtils.updateMessageStatus(this, entry.rowId, entry.timeId, status, now);
            handler.postDelayed(new GroupDisplayedMarkerRunnable(this, from, xmppId), 250);
        }

        // The row is only updated when an expiry was set.
        if (values.size() > 0) {
            PQChat.getContext().getContentResolver().update(base, values, null, null);
        }

        // Added on the UI thread, which the list's adapter reads it on.
        handler.post(new AdapterRefreshRunnable(this, entry));
    }

    /**
     * Direction of a swipe: left to right, right to left, top to bottom, bottom to top, or none.
     */
    public enum SwipeDirection {
        LR,
        RL,
        TB,
        BT,
        None
    }

    /**
     * Records the direction of the current swipe on the message list for the click listeners to
     * read. direction is reset only on the next finger-down, so it stays set after the finger
     * lifts.
     */
    public final class SwipeTouchListener implements View.OnTouchListener {
        SwipeDirection direction = SwipeDirection.None;
        private float downX;
        private float downY;
        private float moveX;
        private float moveY;
        private GroupConversationActivity activity = GroupConversationActivity.this;

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    downX = event.getX();
                    downY = event.getY();
                    direction = SwipeDirection.None;
                }
                break;
                case MotionEvent.ACTION_MOVE:
                {
                    moveX = event.getX();
                    moveY = event.getY();
                    float xDiff = downX - moveX;
                    float yDiff = downY - moveY;
                    // Any move under both thresholds also returns true and is consumed.
                    result = true;
                    // Horizontal movement is checked first, above 40 px. From a down at (100,
                    // 100), a move to (150, 130) gives xDiff -50 and LR. A move to (110, 200)
                    // gives yDiff -100 and TB, which is not consumed.
                    if (Math.abs(xDiff) > 40) {
                        if (xDiff < 0) {
                            direction = SwipeDirection.LR;
                        }
                        else if (xDiff > 0) {
                            direction = SwipeDirection.RL;
                        }
                    }
                    else if (Math.abs(yDiff) > 80) {
                        // vertical swipes are left to the list for scrolling
                        if (yDiff < 0) {
                            direction = SwipeDirection.TB;
                            result = false;
                        }
                        else if (yDiff > 0) {
                            direction = SwipeDirection.BT;
                            result = false;
                        }
                    }
                }
                break;
            }
            return result;
        }
    }

    // Decodes an obfuscated string held in scrambleKey.
    private static String unscramble(int aa, int ab, int ac) {
        int ai = 3 - ab * 2;
        byte[] ca;
        // Output length depends only on ac. The first byte depends only on aa.
        ca = new byte[-ac * 2 + 2];
        int cIndex = 0;
        int cInt = -aa * 4 + 97;
        while (true) {
            ca[cIndex] = (byte) cInt;
            ai++;
            if (cIndex == ca.length-1)
                break;
            cIndex++;
            // Each later byte is the previous byte plus the next table entry minus 45, with the
            // entry index counting up from a start set by ab.
            cInt = scrambleKey[ai] + cInt - 45;
        }
        return new String(ca, 0);
    }

    /**
     * The unchecked cast to T lets any Throwable leave without a throws clause. The declared
     * return type lets callers write "throw sneakyThrow(e)", so the compiler treats the branch as
     * ending. It never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Undoes showDeliveryDetails: the panel animates out, and the title and member line come back.
     * The animation listener hides the view once the animation has run.
     */
    private void closeMessagePanel() {
        if (timingView.getVisibility() == View.VISIBLE) {
            timingView.startAnimation(animator.hideAnimation);
            animator.hideAnimation.setAnimationListener(new HideAnimationListener(animator, timingView));
        }
        groupName.setText(groupInfo.subject);
        groupMembers.setVisibility(View.VISIBLE);
    }

    /**
     * Connected (not yet logged in) and error events mark the screen offline, while onLoggedIn
     * marks it online.
     */
    @Override
    public final void onConnected() {
        setOffline();
    }

    @Override
    public final void onError() {
        setOffline();
    }

    @Override
    public final void onLoggedIn() {
        // Events for an inactive group are ignored. Otherwise the screen goes online, the list
        // refreshes with auto-download on, and input is enabled on the UI thread.
        if (isActive) {
            online = true;
            if (messageAdapter != null) {
                messageAdapter.autoDownload = online;
                handler.post(new AdapterRefreshRunnable(this));
            }
            runOnUiThread(new EnableInputRunnable(this));
        }
    }

    /**
     * The state changes right away, while the input views are disabled on the UI thread.
     */
    private void setOffline() {
        if (isActive) {
            online = false;
            if (messageAdapter != null)
                messageAdapter.autoDownload = online;
            runOnUiThread(new DisableInputRunnable(this));
        }
    }

    @Override
    public final void onErrorOccurred(String body) {
        // The error text is handed to RemoveMessageRunnable on the UI thread.
        runOnUiThread(new RemoveMessageRunnable(this, body));
    }

    @Override
    public final void onTimestampUpdated(String to, int count, long eventStamp) {
        // Delivery time updates are applied on the UI thread through GroupStatusRunnable.
        runOnUiThread(new GroupStatusRunnable(this, to, count, eventStamp));
    }

    @Override
    public final void onChatStateChanged(String from, ChatState state) {
    }

    /**
     * Loads the next older page when the list's top row is reached. With 100 rows and 26 loaded,
     * unreadOffset goes 0→26, 26→52, 52→78 and 78→100, with a page read each time. The last call
     * reads nothing new and leaves unreadOffset equal to totalCount, which ends paging. If the
     * count has not grown since the last call, unreadOffset jumps to totalCount and paging stops
     * as well.
     */
    @Override
    public final void onTopRowShown() {
        if (unreadOffset != totalCount) {
            int offset = 0;

            for (int j = 0; j < messages.size(); j++) {
                if (messages.get(j).kind != 3)
                    offset++;
            }

            if (offset == unreadOffset)
                unreadOffset = totalCount;
            else
                unreadOffset = offset;
            // reloadPending blocks a second load while one is running. GroupReloadDoneRunnable is
            // posted 100 ms after it.
            if (!reloadPending) {
                reloadPending = true;
                loadMessages();
                messageAdapter.setMessages(messages);
                messageAdapter.notifyDataSetChanged();
                // The older page is inserted above what was listed before, so the list jumps to
                // position 28, about one page down. This keeps the view near the rows that were at
                // the top.
                messageList.setSelection(28);
                new Handler().postDelayed(new GroupReloadDoneRunnable(this), 100);
            }
        }
    }

    @Override
    public final void onReconnecting() {
    }

    @Override
    public final void onConnectionClosed() {
        // Packet listeners call this on the connection's threads; the list is the UI thread's.
        if (login != null)
            runOnUiThread(new Runnable() {
                public void run() {
                    loadGroup(login);
                }
            });
    }

    /**
     * Drops the adapter's pending state and deletes the temporary voice file of the capture
     * helper.
     */
    public final void release() {
        messageAdapter.resetPending();
        attachments.deleteTempVoice();
    }

    boolean reloadPending = false;
    /**
     * Count of loaded message rows at the last top-row event. Reaching totalCount ends paging.
     */
    private int unreadOffset = 0;
    MediaCapture attachments;
    /**
     * Set to an empty string in onCreate.
     */
    String pendingText;
    /**
     * Index in messages of the entry whose menu is open, or -1 for none. toggleFlag checks for -1,
     * while the copy, export and delete paths index with it directly.
     */
    int selectedIndex = -1;
    /**
     * Read before every send and attach. onLoggedIn, setOffline and onCreate set it.
     */
    boolean online = true;
}
