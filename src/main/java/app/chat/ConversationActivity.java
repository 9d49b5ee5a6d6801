/*
 * Runs a one-to-one chat screen for a single user. It loads that user's stored rows from
 * ConversationProvider into the shared messages list, newest-first in pages of up to 26 rows, and
 * adds date separator entries. Typed text and picked media are sent through XmppManager and
 * MediaCapture tasks, with an optional expiry taken from the timer list. Connection, message,
 * status and chat-state callbacks are moved onto the UI thread through handler posts or
 * runOnUiThread. onCreate must build the fields first; onResume, onPause and onDestroy register
 * this screen with XmppManager and release it again.
 */
package app.chat;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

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

public class ConversationActivity extends SecureActivity implements ChatEventListener, TopRowListener, ReconnectListener, XmppManager.ConnectionStateListener
{
	/**
	 * Byte table read only by decodeString; copyMessage passes element 4 of it as every argument
	 * when it builds the clip label.
	 */
	private static final byte[] decodeKey = { 31, -9, -49, -53, 0 };
	
	ListView messageList, timerList;
	/**
	 * Entries in display order, oldest first, once loadMessages has finished; kind 3 entries are
	 * date separators, kind 0 received and kind 1 sent messages. The adapter is given this same
	 * list, so it is changed and then refreshed on the UI thread.
	 */
	ArrayList<CacheEntry> messages;
	ChatMessageAdapter messageAdapter;
	TimerAdapter timerAdapter;
	ArrayList<SelectableItem> timerOptions;
	private String receiverName, loginName;
	TextView receiverNameView, receiverStatusView;
	private TextView recordTimeView;
	private MessageEditText messageInput;
	View timingView, attachesView;
	/**
	 * True while the timer list is open; the send button and onActivityResult attach
	 * getTimerSeconds() as the expiry only while it is set.
	 */
	boolean timerEnabled = false;
	private Calendar lastDate;
	private SharedPreferences prefs;
	PQChat app;
	/**
	 * messageCount is the row count of the last query (-1 before any). loadLimit is the per-page
	 * budget counted down by loadMessages. lastCount is used by onTopRowShown to stop paging.
	 * oldestRow is the cursor position of the oldest row loaded, where the next page starts.
	 */
	private int messageCount = -1, loadLimit = 25, lastCount = 0, oldestRow = 0;
	MediaCapture attachHelper;
	Contact contact;
	byte[] publicKey;
	Handler handler;
	AnimationHelper animator;
	View menuView, menuCover, forwardButton, forwardTextButton, acknowButton, acknowTextButton, albumButton, albumTextButton;
	ImageView flagButton, fileButton = null, imageButton, photoButton, videoButton, micButton, clockButton;
	private ImageView contactPhoto;
	private TypingWatcher typingWatcher = new TypingWatcher(this);
	MediaScannerConnection mediaScanner;
	/**
	 * Built in onCreate from the d4, d5 and d6 extras and used once by sendPendingMessage, which
	 * clears it.
	 */
	CacheEntry pendingMessage = null;
	/**
	 * Index into messages that the menu actions (flag, acknowledge, copy, delete, album) act on;
	 * toggleFlag and acknowledgeMessage do nothing to the entry while it is -1.
	 */
	int selectedIndex = -1;
	boolean attachDisabled = false;
	/**
	 * connected follows the connection callbacks and gates every send and attach action in
	 * onClick; alive is cleared in onDestroy.
	 */
	boolean alive = true, timerCanceled = false, connected = true;
	String pendingLogin = null;
	private PinPadView pinView;
	
	/** Replaces the entry with the same server id, or adds it */
	static void replaceMessage(ConversationActivity activity, CacheEntry entry)
	{
		// Only the first entry whose serverId matches, ignoring case, is found; entries with no
		// serverId are passed over.
		int found = -1;
		for (int i = 0; i < activity.messages.size(); i++)
		{
			if (activity.messages.get(i).serverId != null && activity.messages.get(i).serverId.compareToIgnoreCase(entry.serverId) == 0)
			{
				found = i;
				break;
			}
		}
		if (found != -1)
		{
			activity.messages.remove(found);
			// The list is told of the row gone, also when no copy follows (a send that failed).
			activity.handler.post(new MessageListRefresher(activity));
		}
		// A rowId of -1 means the entry has no stored row, so it is not added back and the call
		// only removes. A kept entry goes to the end of the list, not back to its old position.
		if (entry.rowId != -1)
		{
			activity.messages.add(entry);
			activity.handler.post(new MessageListRefresher(activity));
			// The scroll is delayed by 500 ms, after the refresh that is already queued on
			// handler.
			Handler scrollHandler = new Handler();
			scrollHandler.postDelayed(new ChatScrollToBottomRunnable(activity, scrollHandler), 500L);
		}
		// An open timer list is closed and the timer switched off, so the next message goes out
		// without an expiry.
		if (activity.timerList.getVisibility() == View.VISIBLE)
		{
			activity.timerEnabled = false;
			activity.hideTimerList();
		}
	}
	
	/** Shows the delivery timestamps of a message */
	static void showMessageTiming(ConversationActivity activity, int id)
	{
		// An id of -1 means no delivery row, and the screen is left as it is.
		if (id != -1)
		{
			// The header shows the timing title and the presence line is hidden until
			// hideTimingView restores the name and status.
			activity.receiverNameView.setText(activity.getResources().getString(R.string.t_title));
			activity.receiverStatusView.setVisibility(View.INVISIBLE);
			long sent = 0L;
			long transit = 0L;
			long delivered = 0L;
			long displayed = 0L;
			long acknowledged = 0L;
			String[] projection = new String[] { "_id", "_sent", "_transit", "_delivered", "_displayed", "_acknowledge" };
			String selection = "(_id = " + id + ")";
			Cursor timingCursor = activity.getContentResolver().query(DeliveryContract.CONTENT_URI, projection, selection, null, null);
			// With no matching row every time stays 0, so each field below is cleared.
			if (timingCursor.getCount() > 0)
			{
				timingCursor.moveToFirst();
				sent = timingCursor.getLong(timingCursor.getColumnIndex("_sent"));
				transit = timingCursor.getLong(timingCursor.getColumnIndex("_transit"));
				delivered = timingCursor.getLong(timingCursor.getColumnIndex("_delivered"));
				displayed = timingCursor.getLong(timingCursor.getColumnIndex("_displayed"));
				acknowledged = timingCursor.getLong(timingCursor.getColumnIndex("_acknowledge"));
			}
			timingCursor.close();
			TextView sentView = (TextView)activity.findViewById(R.id.sent);
			// A stored time of 0 means that stage has no stamp yet and is shown as empty; the
			// other four stages follow the same rule.
			if (sent != 0L)
			{
				sentView.setText(AppUtils.formatDateTime(sent, activity));
			}
			else
			{
				sentView.setText("");
			}
			TextView transitView = (TextView)activity.findViewById(R.id.transit);
			if (transit != 0L)
			{
				transitView.setText(AppUtils.formatDateTime(transit, activity));
			}
			else
			{
				transitView.setText("");
			}
			TextView deliveredView = (TextView)activity.findViewById(R.id.delivered);
			if (delivered != 0L)
			{
				deliveredView.setText(AppUtils.formatDateTime(delivered, activity));
			}
			else
			{
				deliveredView.setText("");
			}
			TextView displayedView = (TextView)activity.findViewById(R.id.displayed);
			if (displayed != 0L)
			{
				displayedView.setText(AppUtils.formatDateTime(displayed, activity));
			}
			else
			{
				displayedView.setText("");
			}
			TextView ackView = (TextView)activity.findViewById(R.id.ack);
			if (acknowledged != 0L)
			{
				ackView.setText(AppUtils.formatDateTime(acknowledged, activity));
			}
			else
			{
				ackView.setText("");
			}
			// The slide-in plays only while the view is GONE, so a second call only updates the
			// texts.
			if (activity.timingView.getVisibility() == View.GONE)
			{
				AnimationHelper helper = activity.animator;
				View view = activity.timingView;
				view.startAnimation(helper.inAnimation);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Queues a scroll to the last entry 500 ms from now on a new Handler bound to the calling
	 * thread.
	 */
	static void scheduleScrollToBottom(ConversationActivity activity)
	{
		Handler scrollHandler = new Handler();
		scrollHandler.postDelayed(new ChatScrollToBottomRunnable(activity, scrollHandler), 500L);
	}
	
	/**
	 * Lifts the guard that onTopRowShown sets, so a later top-row event can load the next page; it
	 * always returns false.
	 */
	static boolean clearReloadPending(ConversationActivity activity)
	{
		activity.reloadPending = false;
		return false;
	}
	
	/**
	 * Closes the message menu and the cover behind it.
	 */
	static void hideMessageMenu(ConversationActivity activity)
	{
		activity.animator.hideView(activity.menuView);
		activity.menuCover.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Turns the timer mode off without touching the timer list views; it always returns false.
	 */
	static boolean disableTimer(ConversationActivity activity)
	{
		activity.timerEnabled = false;
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The whole body is wrapped so that any Throwable, including checked ones rethrown from
		// reflective calls, leaves through sneakyThrow unwrapped.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.conversation);
			// Retrieve selected contact
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// A missing login extra makes the lookup use a single space.
				String jid = extras.getString("login", " ");
				contact = ContactLookup.lookup(jid);
				// A known contact gets this activity as its chatHistory. An unknown jid is kept in
				// loginName so loadMessages can still query its rows, and the contact-only steps
				// below are skipped.
				if (contact != null)
				{
					contact.chatHistory = this;
				}
				else
				{
					loginName = jid;
				}
				// Cancel notification if necessary
				int noticeId = extras.getInt("id", -1);
				if (noticeId != -1)
				{
					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(noticeId);
				}
				// A shared item needs all three extras. d4 is its text and d5 its media type. d6
				// becomes serverId, which sendPendingMessage later uses as the name of the stored
				// attachment to re-encrypt.
				if (extras.getString("d4", null) != null && extras.getInt("d5", -1) != -1 && extras.getString("d6", null) != null)
				{
					pendingMessage = new CacheEntry(extras.getString("d4", null), 1, (byte)0);
					pendingMessage.serverId = extras.getString("d6", null);
					pendingMessage.mediaType = extras.getInt("d5", -1);
					pendingMessage.timestamp = Calendar.getInstance().getTimeInMillis();
					// An expiry of -1 means no expiry.
					pendingMessage.expiry = -1L;
					if (contact != null)
						pendingMessage.user = contact.username;
					pendingMessage.status = 1;
				}
			}
			// Load public key
			File publicKeyFile;
			// The key is read only if a "<username>.pub" file exists in the app files folder;
			// otherwise publicKey stays null and is passed on as null to attachHelper and to every
			// send.
			if (contact != null && (publicKeyFile = new File(getFilesDir() + "/" + contact.username + ".pub")).exists())
			{
				try
				{
					publicKey = PQChatCrypto.defaultPublicKeyFromKeyBag(ByteUtil.readFile(publicKeyFile.getPath()));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			// Initialize pin view
			pinView = (PinPadView)findViewById(R.id.pin);
			app = (PQChat)getApplication();
			pinView.setOnUnlockListener(new GroupAvatarBuilder(this));
			// Initialize attachment helper
			attachHelper = new MediaCapture(this);
			attachHelper.key = publicKey;
			attachHelper.listener = new GroupMessageListener(this);
			// Preference file "a1" holds the timer choice under key d3; the send path reads the
			// same file for e15 and e16.
			prefs = getSharedPreferences("a1", 0);
			// Enable event listener
			if (contact != null)
			{
				// While this screen is in front it is XmppManager's status listener and its chat
				// jid is the active one; onPause and onDestroy undo both.
				XmppManager xmppManager = XmppManager.getInstance();
				String username = contact.username;
				xmppManager.statusListener = this;
				xmppManager.activeChatJid = username;
			}
			XmppManager.getInstance().connectionListener = this;
			// Starts as connected; onConnectionClosed and onError clear it, and onLoggedIn sets it
			// again.
			connected = true;
			animator = new AnimationHelper(this);
			handler = new Handler();
			messages = new ArrayList<CacheEntry>();
			// loadMessages only fills messages, so it can run before the list view and adapter
			// exist; the adapter gets the filled list below.
			loadMessages();
			messageList = (ListView)findViewById(R.id.messages);
			messageList.setDividerHeight(0);
			// The same swipe listener is handed to the click and long-click listeners set further
			// down.
			SwipeTouchListener swipeListener = new SwipeTouchListener();
			messageList.setOnTouchListener(swipeListener);
			receiverName = "";
			if (contact != null)
			{
				// When pendingText is set it is shown in the header instead of the nickname.
				if (contact.pendingText != null)
				{
					receiverName = contact.pendingText;
				}
				else
				{
					receiverName = contact.nickname;
				}
				// Assign photo image
				contactPhoto = (ImageView)findViewById(R.id.photo);
				Context context = PQChat.getContext();
				// Mask the contact avatar
				Bitmap maskImage = GroupAvatarBuilder.maskBitmap(context, contact.avatar, BitmapFactory.decodeResource(context.getResources(), R.drawable.mask), new Point(0, 0));
				// The avatar is drawn through the mask drawable placed at offset (0, 0).
				contactPhoto.setImageBitmap(maskImage);
			}
			messageAdapter = new ChatMessageAdapter(this, messages, this, false);
			// Attachments are downloaded automatically only while connected; every connection
			// callback keeps this flag in step.
			messageAdapter.autoDownload = connected;
			messageList.setAdapter(messageAdapter);
			timingView = findViewById(R.id.timing_view);
			timingView.setVisibility(View.GONE); // initially hidden
			messageInput = (MessageEditText)findViewById(R.id.message);
			messageInput.addTextChangedListener(typingWatcher);
			receiverNameView = (TextView)findViewById(R.id.receiver_name);
			receiverNameView.setText(receiverName);
			flagButton = (ImageView)findViewById(R.id.mess_flag);
			receiverStatusView = (TextView)findViewById(R.id.receiver_status);
			if (contact != null)
			{
				ChatLoadThread initialLoad = new ChatLoadThread(this);
				initialLoad.start();
			}
			forwardButton = findViewById(R.id.mess_forward);
			forwardTextButton = findViewById(R.id.mess_forward_text);
			albumButton = findViewById(R.id.mess_album);
			albumTextButton = findViewById(R.id.mess_album_text);
			// Render the dotted line with a software layer
			findViewById(R.id.dotted_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Without a contact the footer and two rows are hidden, so nothing can be sent and
			// only the stored history is shown.
			if (contact == null)
			{
				findViewById(R.id.footer).setVisibility(View.GONE);
				findViewById(R.id.lay_2).setVisibility(View.GONE);
				findViewById(R.id.lay_3).setVisibility(View.GONE);
			}
			attachesView = findViewById(R.id.attaches);
			fileButton = (ImageView)findViewById(R.id.conv_file);
			Object config;
			// The file button stays visible only when a boolean from a config object, fetched
			// reflectively, is true; on failure the wrapped cause is rethrown. hideTimerList and
			// the clock and file clicks repeat the same check.
			try
			{
				config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			boolean fileEnabled;
			try
			{
				fileEnabled = (Boolean)Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(config, null);
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			if (!fileEnabled)
			{
				fileButton.setVisibility(View.GONE);
			}
			imageButton = (ImageView)findViewById(R.id.conv_image);
			photoButton = (ImageView)findViewById(R.id.conv_photo);
			videoButton = (ImageView)findViewById(R.id.conv_video);
			micButton = (ImageView)findViewById(R.id.conv_mic);
			clockButton = (ImageView)findViewById(R.id.clock);
			recordTimeView = (TextView)findViewById(R.id.record_time);
			attachHelper.statusView = recordTimeView;
			// Set up an on touch listener to show selections
			attachesView.setOnTouchListener(new AttachTouchListener(this));
			menuView = findViewById(R.id.mess_menu);
			menuView.setVisibility(View.INVISIBLE);
			menuCover = findViewById(R.id.mess_menu_cover);
			menuCover.setVisibility(View.INVISIBLE);
			acknowButton = findViewById(R.id.mess_acknow);
			acknowTextButton = findViewById(R.id.mess_acknow_text);
			messageList.setOnItemLongClickListener(new ChatMessageLongClickListener(this, swipeListener));
			messageList.setOnItemClickListener(new ChatMessageClickListener(this, swipeListener));
			timerList = (ListView)findViewById(R.id.timer_list);
			timerList.setVisibility(View.INVISIBLE);
			// The nine labels match the nine cases of getTimerSeconds by position. The stored
			// index d3, 1 (30 seconds) by default, is marked selected; a stored index outside 0 to
			// 8 makes get throw.
			timerOptions = new ArrayList<SelectableItem>();
			timerOptions.add(new SelectableItem("15 " + getString(R.string.seconds)));
			timerOptions.add(new SelectableItem("30 " + getString(R.string.seconds)));
			timerOptions.add(new SelectableItem("1 " + getString(R.string.minute_only)));
			timerOptions.add(new SelectableItem("5 " + getString(R.string.minutes)));
			timerOptions.add(new SelectableItem("30 " + getString(R.string.minutes)));
			timerOptions.add(new SelectableItem("1 " + getString(R.string.hour_only)));
			timerOptions.add(new SelectableItem("4 " + getString(R.string.hours)));
			timerOptions.add(new SelectableItem("1 " + getString(R.string.day)));
			timerOptions.add(new SelectableItem("7 " + getString(R.string.days)));
			// Select the stored timer option, item 1 by default
			timerOptions.get(prefs.getInt("d3", 1)).selected = true;
			timerList.smoothScrollToPosition(prefs.getInt("d3", 1));
			// Both colours are the same orange, the first opaque (alpha ff) and the second
			// translucent (alpha 66).
			timerAdapter = new TimerAdapter(this, timerOptions, 0xffdf7d0a, 0x66df7d0a);
			timerList.setAdapter(timerAdapter);
			timerList.setDividerHeight(0);
			timerList.setOnItemClickListener(new TimerOptionClickListener(this));
			if (!connected)
			{
				connected = false;
				messageAdapter.autoDownload = connected;
				runOnUiThread(new ButtonsDisabler(this));
			}
			// Runs only after the adapter exists, since it adds to messages and posts list
			// refreshes.
			sendPendingMessage();
			// Scroll down after initial display
			Handler handler = new Handler();
			// A 750 ms delay, longer than the 500 ms used after a send, leaves time for the first
			// layout of the list.
			handler.postDelayed(new ChatScrollToBottomRunnable(this, handler), 750L);
		}
		catch (Throwable thrown)
		{
			// sneakyThrow never returns; the throw only satisfies the compiler.
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onPause cleared the connection listener; this screen takes the connection's events again.
		XmppManager.getInstance().connectionListener = this;
		// A missing or dropped connection is reopened each time the screen comes back.
		if (XmppManager.getInstance().connection == null || !XmppManager.getInstance().connection.isConnected())
		{
			XmppManager.getInstance().connect();
		}
		if (contact != null)
		{
			XmppManager xmppManager = XmppManager.getInstance();
			String username = contact.username;
			xmppManager.statusListener = this;
			xmppManager.activeChatJid = username;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		XmppManager xmppManager = XmppManager.getInstance();
		xmppManager.connectionListener = null;
		xmppManager.activeChatJid = null;
		// The status listener goes back to PQChat.instance when there is one, else it is cleared;
		// onDestroy does the same.
		if (PQChat.instance != null)
		{
			xmppManager.statusListener = PQChat.instance;
			return;
		}
		xmppManager.statusListener = null;
	}
	
	/**
	 * Sends the item handed over by onCreate, at most once, under a new server id. Text is stored
	 * and queued straight away. Media is shown first and then re-sent through DecryptTask, which
	 * reads the stored file named by the old id.
	 */
	final void sendPendingMessage()
	{
		if (pendingMessage != null)
		{
			CacheEntry shareEntry = new CacheEntry(pendingMessage.text, 1, (byte)0);
			shareEntry.mediaType = pendingMessage.mediaType;
			shareEntry.timestamp = pendingMessage.timestamp;
			shareEntry.expiry = pendingMessage.expiry;
			shareEntry.user = pendingMessage.user;
			shareEntry.status = pendingMessage.status;
			String pendingPath = pendingMessage.serverId;
			pendingMessage = null; // Clear so it is sent only once
			// Server id is prefix + hex milliseconds + random code, lowercased; for example a time
			// of 4096 ms gives "1000" in the middle.
			shareEntry.serverId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
			// Text is stored and queued for sending
			if (shareEntry.mediaType == 0)
			{
				// Text goes out with status 1 and no expiry (-1). A returned id of -1 means
				// nothing was stored, and then the entry is not shown.
				ByteUtil sentItem = XmppManager.getInstance().storeAndEnqueueMessage(this, contact.username, shareEntry.text, shareEntry.serverId, 0, publicKey, 1, -1L);
				shareEntry.rowId = sentItem.id;
				shareEntry.timeId = sentItem.timeId;
				if (shareEntry.rowId != -1)
				{
					messages.add(shareEntry);
					handler.post(new MessageListRefresher(this));
					// Scroll down after refresh
					Handler startHandler = new Handler();
					startHandler.postDelayed(new ChatScrollToBottomRunnable(this, startHandler), 500L);
				}
				return;
			}
			// Otherwise add the entry, then decrypt the attachment and encrypt it again for sending
			shareEntry.status = 0;
			messages.add(shareEntry);
			handler.post(new AdapterRefreshTask(this));
			// Scroll down after refresh
			Handler startHandler = new Handler();
			startHandler.postDelayed(new ChatScrollToBottomRunnable(this, startHandler), 500L);
			// Runs on the thread pool so that reading and decrypting the file stays off the UI
			// thread.
			new DecryptTask(pendingPath, shareEntry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}
	
	/*** Update message list from database ***/
	private void loadMessages()
	{
		// Builds the list newest-first while walking the cursor backwards, then reverses it at the
		// end. One call adds one page; onTopRowShown calls it again for older pages.
		String jid = null;
		if (messages.size() > 0)
		{
			// On a reload the loaded entries are turned back to newest-first so the older rows can
			// be appended after them.
			Collections.reverse(messages);
		}
		else
		{
			// lastDate is set only for a first load; on a reload it still holds the day of the
			// oldest row loaded, so a day split across pages gets one separator.
			lastDate = Calendar.getInstance();
		}
		// Each call reads up to 26 non-group rows: the budget counts 25 down to -1 before the walk
		// stops.
		loadLimit = 25;
		String[] projection = new String[] { "_id", "_user", "_type", "_time", "_time_id", "_expiry", "_body", "_status", "_flag", "_server_id", "_media", "_group_pqid" };
		String selection = "(_user = ?)";
		String[] args = null;
		if (contact != null)
		{
			jid = contact.username;
			args = new String[] { jid };
		}
		else
		{
			args = new String[] { loginName };
		}
		// No sort order is passed, and the walk treats the last cursor row as the newest.
		Cursor messagesCursor = getContentResolver().query(ConversationProvider.CONTENT_URI, projection, selection, args, null);
		if (messagesCursor.getCount() > 0)
		{
			// The total includes group rows, which are skipped and never shown; onTopRowShown
			// compares against it.
			messageCount = messagesCursor.getCount();
			// With an empty list the walk starts on the newest row. With entries already loaded it
			// starts on the row before the oldest one loaded (rows are only added after it), as the
			// list also holds date separators and not the group rows that were skipped.
			messagesCursor.moveToPosition(messages.size() > 0 ? oldestRow - 1 : messageCount - 1);
			while (!messagesCursor.isBeforeFirst())
			{
				// Skip group messages
				if (messagesCursor.getString(messagesCursor.getColumnIndex("_group_pqid")) != null)
				{
					messagesCursor.moveToPrevious();
					continue;
				}
				long messageTime = messagesCursor.getLong(messagesCursor.getColumnIndex("_time"));
				Calendar messageCal = Calendar.getInstance();
				messageCal.setTimeInMillis(messageTime);
				// A change of day, month or year closes the previous day's group. Its date separator
				// (kind 3) goes in only once an entry has been added, because the list is built
				// newest-first and the separator must follow that day's messages here.
				if (messageCal.get(Calendar.DATE) != lastDate.get(Calendar.DATE) || messageCal.get(Calendar.MONTH) != lastDate.get(Calendar.MONTH) || messageCal.get(Calendar.YEAR) != lastDate.get(Calendar.YEAR))
				{
					// No separator is added before the first entry of a walk; on a reload the list
					// already holds entries, so the day of the previous page is closed here.
					if (messages.size() > 0)
					{
						messages.add(new CacheEntry(AppUtils.formatDateWithWeekday(lastDate.getTimeInMillis(), this), 3));
					}
					lastDate.setTimeInMillis(messageCal.getTimeInMillis());
				}
				CacheEntry messageEntry = new CacheEntry(messagesCursor.getString(messagesCursor.getColumnIndex("_body")), messagesCursor.getInt(messagesCursor.getColumnIndex("_type")));
				messageEntry.user = messagesCursor.getString(messagesCursor.getColumnIndex("_user"));
				messageEntry.serverId = messagesCursor.getString(messagesCursor.getColumnIndex("_server_id"));
				messageEntry.timestamp = messageTime;
				messageEntry.timeId = messagesCursor.getInt(messagesCursor.getColumnIndex("_time_id"));
				messageEntry.status = messagesCursor.getInt(messagesCursor.getColumnIndex("_status"));
				// Enable expiry if necessary
				if (messageEntry.status == 4)
				{
					messageEntry.acknowledged = true;
				}
				messageEntry.flag = messagesCursor.getInt(messagesCursor.getColumnIndex("_flag"));
				messageEntry.rowId = messagesCursor.getInt(messagesCursor.getColumnIndex("_id"));
				messageEntry.mediaType = messagesCursor.getInt(messagesCursor.getColumnIndex("_media"));
				messageEntry.expiry = messagesCursor.getLong(messagesCursor.getColumnIndex("_expiry"));
				messages.add(messageEntry);
				// Remembered so that the next page starts just above it.
				oldestRow = messagesCursor.getPosition();
				// Example: after the 26th row loadLimit is -1, so the check below ends the walk.
				loadLimit--;
				// Position 0 is the oldest row, so its day gets its separator here; nothing older
				// will close it.
				if (messagesCursor.getPosition() == 0)
				{
					messages.add(new CacheEntry(AppUtils.formatDateWithWeekday(lastDate.getTimeInMillis(), this), 3));
				}
				if (loadLimit < 0)
				{
					// moveToFirst and then moveToPrevious leave the cursor before the first row,
					// which ends the loop.
					messagesCursor.moveToFirst();
				}
				messagesCursor.moveToPrevious();
			}
		}
		messagesCursor.close();
		// Back to oldest-first, so each separator now comes before its day's messages.
		Collections.reverse(messages);
		// Loaded entries whose time has passed are erased at once, so they are never shown with
		// their text.
		purgeExpired();
	}
	
	/**
	 * Erases every loaded entry whose expiry time has passed, in memory and in its provider row.
	 */
	private void purgeExpired()
	{
		try
		{
			/*** Erase disappearing messages if it's time to do so ***/
			for (int i = 0; i < messages.size(); i++)
			{
				// An entry would have an expiry date set if it were an expiring message (timed)
				if (messages.get(i).expiry > 0 && messages.get(i).status >= 3)
				{
					// Time left until expiry in milliseconds. expiry holds an absolute time
					// here; zero or below means it has already passed.
					int diff = (int)Math.floor(messages.get(i).expiry - Calendar.getInstance().getTimeInMillis());
					// Check if it is past the expiry date
					if (diff <= 0)
					{
						// Row URI is CONTENT_URI plus "/" plus rowId.
						String itemPath = ConversationProvider.CONTENT_URI + "/" + messages.get(i).rowId;
						Uri itemUri = Uri.parse(itemPath);
						// Clear expiry date
						ContentValues cv = new ContentValues();
						// An expiry of 0 fails the expiry > 0 test, so the row is not erased again
						// on the next load.
						cv.put("_expiry", 0);
						// The random text has the same length as the message, so the bubble keeps
						// its size.
						String random = AppUtils.generateRandomString(messages.get(i).text.length());
						// Reset timestamp
						messages.get(i).expiry = 0L;
						// Respond based on message type
						if (messages.get(i).kind == 0)
						{
							// Replace with random string of equal length
							messages.get(i).text = random;
							// Encrypt and store
							byte[] plain = random.getBytes();
							// The random text is encrypted reflectively before it is stored; if
							// the call returns null, the random string is stored unencoded.
							byte[] encrypted;
							try
							{
								encrypted = (byte[])Loader.loadClass("x.\u1d69").getMethod("\u02ca", byte[].class).invoke(null, new Object[] { plain });
							}
							catch (Throwable e)
							{
								throw e.getCause();
							}
							// Base64.DEFAULT adds line breaks to the stored text.
							if (encrypted != null)
							{
								random = Base64.encodeToString(encrypted, Base64.DEFAULT);
							}
							cv.put("_body", random);
							// Also erase attachment and its thumbnail
							AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(i).mediaType, messages.get(i).serverId));
							AppUtils.eraseFile(AppUtils.getStorageFile(messages.get(i).mediaType, messages.get(i).serverId + ".thumb"));
						}
						// Kinds other than 0 only get their expiry cleared in this update.
						PQChat.getContext().getContentResolver().update(itemUri, cv, null, null);
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes, in this order, the timing view, the message menu, the timer list, and only
		// then the screen itself.
		if (timingView.getVisibility() == View.GONE)
		{
			if (menuView.getVisibility() == View.VISIBLE)
			{
				animator.hideView(menuView);
				menuCover.setVisibility(View.INVISIBLE);
				return;
			}
			if (timerList.getVisibility() == View.VISIBLE)
			{
				timerEnabled = false;
				hideTimerList();
				return;
			}
			// While the app is locked, leaving also finishes the PQChat instance.
			if (app.locked)
			{
				PQChat.getInstance().finish();
			}
			super.onBackPressed();
			return;
		}
		hideTimingView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes come from onClick: 97 gallery image, 98 camera photo, 99 video, 100 file
		// picker.
		if (resultCode == RESULT_OK)
		{
			// Set append part for file naming and set media type based on activity result code
			String appendPart = "";
			int type = 0; // 0 -> text, 1 -> audio, 2 -> image, 3 -> video, 5 -> file
			if (requestCode == 98)
			{
				appendPart = "image";
				type = 2;
			}
			else if (requestCode == 97)
			{
				appendPart = "image";
				type = 2;
			}
			else if (requestCode == 99)
			{
				appendPart = "video";
				type = 3;
			}
			else if (requestCode == 100)
			{
				String filePath = data.getStringExtra("RESULT_PATH");
				appendPart = "file";
				type = 5;
			}
			// Create a new entry to add to the chat list
			String uriPart = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
			CacheEntry entry = new CacheEntry(appendPart, 1, (byte)0);
			// The mediaType field determines the file type
			entry.mediaType = type;
			// -1 => No expiry
			long expiry = timerEnabled ? this.getTimerSeconds() : -1L;
			entry.timestamp = Calendar.getInstance().getTimeInMillis();
			entry.serverId = uriPart;
			entry.expiry = expiry;
			if (contact != null)
			{
				entry.user = contact.username;
			}
			// The entry is shown before its encryption task ends; the task carries the same entry
			// object.
			messages.add(entry);
			handler.post(new MessageListRefresher(this));
			// Scroll down after refresh
			Handler transferHandler = new Handler();
			transferHandler.postDelayed(new ChatScrollToBottomRunnable(this, transferHandler), 500L);
			if (timerList.getVisibility() == View.VISIBLE)
			{
				timerEnabled = false;
				hideTimerList();
			}
			// Encrypt based on media type
			if (requestCode == 98)
			{
				// A camera photo is read from the output path that attachHelper prepared for the
				// capture intent.
				attachHelper.new ImageTask(true, entry, publicKey, (byte)0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachHelper.outputPath);
			}
			else if (requestCode == 97)
			{
				// Resolve the path of the picked image
				if (data.getData() != null)
				{
					Uri selectedImage = data.getData();
					String imagePath = AppUtils.getPathFromUri(attachHelper.context, selectedImage);
					// A gallery pick is turned into a file path first; with no data Uri, no task
					// runs for the entry already shown.
					attachHelper.new ImageTask(false, entry, publicKey, (byte)0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
				}
			}
			else if (requestCode == 99)
			{
				attachHelper.new VideoTask(entry, publicKey, (byte)0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachHelper.outputPath);
			}
			else if (requestCode == 100)
			{
				String filePath = data.getStringExtra("RESULT_PATH");
				// The file picker returns the chosen path in RESULT_PATH.
				attachHelper.new UploadTask(entry, publicKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
			}
		}
	}
	
	/**
	 * Closes the timer list and restores the normal button images. Callers set timerEnabled to
	 * false first, and clock_on shows that the timer can be turned on again.
	 */
	final void hideTimerList()
	{
		try
		{
			animator.hideView(timerList);
			menuCover.setVisibility(View.INVISIBLE);
			// Restore images
			Object config;
			try
			{
				config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			boolean fileEnabled;
			try
			{
				fileEnabled = (Boolean)Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(config, null);
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			// The file button image is only changed when the file button is shown, the same check
			// as in onCreate.
			if (fileEnabled)
				fileButton.setImageResource(R.drawable.attachment);
			imageButton.setImageResource(R.drawable.conv_image);
			photoButton.setImageResource(R.drawable.conv_photo);
			videoButton.setImageResource(R.drawable.conv_video);
			micButton.setImageResource(R.drawable.conv_mic);
			clockButton.setImageResource(R.drawable.clock_on);
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Undoes showMessageTiming: it hides the timing panel and puts the name and presence line
	 * back.
	 */
	private void hideTimingView()
	{
		// Hide timing view
		if (timingView.getVisibility() == View.VISIBLE)
		{
			AnimationHelper helper = animator;
			View view = timingView;
			view.startAnimation(helper.outAnimation);
			// The listener is set on the shared outAnimation after it has started.
			helper.outAnimation.setAnimationListener(new HideAnimationListener(helper, view));
		}
		// Without a contact the header stays empty, as it was in onCreate.
		if (contact != null)
		{
			receiverNameView.setText(receiverName);
		}
		else
		{
			receiverNameView.setText("");
		}
		receiverStatusView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies the selected message's text to the clipboard, encrypted and Base64-encoded when that
	 * mode is on and a key is available, and schedules AlarmReceiver 60 seconds later.
	 */
	private void copyMessage() throws Throwable
	{
		Object keyStore;
		try
		{
			keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
		}
		catch (Throwable e)
		{
			throw e.getCause();
		}
		Context context = PQChat.getContext();
		byte[] encryptionKey;
		try
		{
			Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, new Object[] { context });
			encryptionKey = null;
		}
		catch (Throwable e)
		{
			throw e.getCause();
		}
		// Check encryption and inform if necessary
		boolean encrypted;
		try
		{
			encrypted = true;
			String clipMode;
			// With no "a5" preference the copy is encrypted; only "no", in any case, turns it off.
			if ((clipMode = AppUtils.loadEncryptedPref("a5")) != null)
			{
				encrypted = !clipMode.equalsIgnoreCase("no");
			}
			try
			{
				encryptionKey = (byte[])Loader.loadClass("x.\u144a").getMethod("\u141d", null).invoke(keyStore, null);
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			// Without a key the plain text is copied; any of the four listed failures also falls
			// back to plain text.
			if (encryptionKey == null)
				encrypted = false;
		}
		catch (ReadException | CryptoAuthException | CodecException | CryptoDataException e)
		{
			encrypted = false;
		}
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		String text = messages.get(selectedIndex).text;
		// Both clip variants use the same label from decodeString.
		byte zero = decodeKey[4];
		ClipData copyData = ClipData.newPlainText(decodeString(zero, zero, zero).intern(), text);
		if (encrypted)
		{
			// NO_WRAP keeps the encoded text on a single line.
			String encData = Base64.encodeToString(PQChatCrypto.Encrypt(encryptionKey, text.getBytes()), Base64.NO_WRAP);
			byte labelZero = decodeKey[4];
			copyData = ClipData.newPlainText(decodeString(labelZero, labelZero, labelZero).intern(), encData);
			Toast.makeText(ConversationActivity.this, getString(R.string.clipboard_content_is_encrypted), Toast.LENGTH_SHORT).show();
		}
		clipboard.setPrimaryClip(copyData);
		// Schedule AlarmReceiver in 60 seconds
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(PQChat.getContext(), AlarmReceiver.class);
		// The same intent and request code 0 give an equal PendingIntent, so cancel drops the
		// alarm of an earlier copy before the new one is set.
		PendingIntent pintent = PendingIntent.getBroadcast(PQChat.getContext(), 0, intent, 0);
		alarmManager.cancel(pintent);
		// RTC_WAKEUP at now plus 60000 ms fires even if the device is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60 * 1000L), pintent);
		animator.hideView(menuView);
		menuCover.setVisibility(View.INVISIBLE);
	}
	
	private void deleteMessage()
	{
		animator.hideView(menuView);
		menuCover.setVisibility(View.INVISIBLE);
		DeleteMessageDialog confirmDialog;
		// Sent messages (kind 1) use a different dialog constructor from all other kinds.
		boolean sent = messages.get(selectedIndex).kind == 1;
		if (sent)
		{
			confirmDialog = new DeleteMessageDialog(ConversationActivity.this);
		}
		else
		{
			confirmDialog = new DeleteMessageDialog(ConversationActivity.this, (byte)0);
		}
		confirmDialog.listener = new MessageDeleteListener(this);
		confirmDialog.show();
	}
	
	private void toggleFlag()
	{
		// Flips the flag between 0 and 1 in memory and in the provider row; any non-zero flag
		// counts as set and becomes 0.
		if (selectedIndex != -1)
		{
			ContentValues cv = new ContentValues();
			if (messages.get(selectedIndex).flag == 0)
			{
				cv.put("_flag", 1);
				messages.get(selectedIndex).flag = 1;
				String itemPath = ConversationProvider.CONTENT_URI + "/" + messages.get(selectedIndex).rowId;
				Uri itemUri = Uri.parse(itemPath);
				getContentResolver().update(itemUri, cv, null, null);
			}
			else
			{
				messages.get(selectedIndex).flag = 0;
				cv.put("_flag", 0);
				String itemPath = ConversationProvider.CONTENT_URI + "/" + messages.get(selectedIndex).rowId;
				Uri itemUri = Uri.parse(itemPath);
				getContentResolver().update(itemUri, cv, null, null);
			}
			messageAdapter.setMessages(messages);
			messageAdapter.notifyDataSetChanged();
			animator.hideView(menuView);
			menuCover.setVisibility(View.INVISIBLE);
		}
	}
	
	private void acknowledgeMessage()
	{
		// Marks a received message as read, in the database and by a chat marker of type 2, only
		// when the network is available; otherwise nothing changes, but the list is still
		// refreshed and the menu closed.
		if (selectedIndex != -1 && contact != null)
		{
			CacheEntry entry = messages.get(selectedIndex);
			if (entry.serverId != null && !entry.acknowledged)
			{
				// Status 4 makes the entry count as acknowledged, which loadMessages also derives
				// from the stored status.
				if (XmppManager.getInstance().isNetworkAvailable())
				{
					// Update database
					AppUtils.updateMessageStatus(ConversationActivity.this, entry.rowId, entry.timeId, 4, Calendar.getInstance().getTimeInMillis());
					// Send read receipt
					XmppManager.getInstance().sendChatMarker(contact.username, entry.serverId, 2);
					entry.status = 4;
					entry.acknowledged = true; // Enable expiry
				}
			}
			messageAdapter.setMessages(messages);
			messageAdapter.notifyDataSetChanged();
		}
		animator.hideView(menuView);
		menuCover.setVisibility(View.INVISIBLE);
	}
	
	private void saveMediaToAlbum()
	{
		animator.hideView(menuView);
		menuCover.setVisibility(View.INVISIBLE);
		// Export audio, image or video attachment
		CacheEntry entry;
		// Only media types 1 to 4 are exported, so text (0) and files (5) never reach the task.
		if ((entry = messages.get(selectedIndex)) != null && entry.mediaType > 0 && entry.mediaType < 5)
		{
			// The stored file is still encrypted; SaveToAlbumTask decrypts it into the export
			// folder.
			File attachmentFile = AppUtils.getStorageFile(entry.mediaType, entry.serverId);
			// The export name is the message timestamp formatted by formatFileStamp.
			new SaveToAlbumTask(entry.mediaType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { attachmentFile.getAbsolutePath(), AppUtils.formatFileStamp(entry.timestamp, this) });
		}
	}
	
	/*** Get timer value */
	final long getTimerSeconds()
	{
		// Returns the expiry in seconds for the selected timer option. If several are selected,
		// the last one wins; with none selected offset stays 0 and 15 is returned.
		long result = -1;
		int offset = 0;
		for (int i = 0; i < timerOptions.size(); i++)
		{
			if (timerOptions.get(i).selected)
			{
				offset = i;
			}
		}
		// 15, 30, 1min, 5mins, 30mins, 1hr, 4hrs, 1day, 7days
		if (offset == 0)
		{
			// Example: offset 3 gives 5 * 60 = 300 seconds, offset 8 gives 604800.
			result = 15;
		}
		else if (offset == 1)
		{
			result = 30;
		}
		else if (offset == 2)
		{
			result = 60;
		}
		else if (offset == 3)
		{
			result = 5 * 60;
		}
		else if (offset == 4)
		{
			result = 30 * 60;
		}
		else if (offset == 5)
		{
			result = 1 * 60 * 60;
		}
		else if (offset == 6)
		{
			result = 4 * 60 * 60;
		}
		else if (offset == 7)
		{
			result = 24 * 60 * 60;
		}
		else if (offset == 8)
		{
			result = 7 * 24 * 60 * 60;
		}
		return result;
	}
	
	/*** Clear user messages ***/
	public static void deleteMessagesFrom(String username)
	{
		// Deletes every stored row whose user matches, group rows included, since only _user is
		// tested.
		PQChat.getContext().getContentResolver().delete(ConversationProvider.CONTENT_URI, "_user=?", new String[] { username });
	}
	
	/*** Chat event listener ***/
	@Override
	public final void onMessageReceived(int id, int timeId, String body, String sender, int media, String serverId, long expiry)
	{
		// Kind 0 marks a received message; it starts at status 2.
		CacheEntry messageEntry = new CacheEntry(body, 0, (byte)0);
		messageEntry.rowId = id;
		messageEntry.mediaType = media;
		messageEntry.timestamp = Calendar.getInstance().getTimeInMillis();
		messageEntry.serverId = serverId;
		messageEntry.status = 2;
		// Needs a contact; this screen registers for events only when it has one.
		messageEntry.user = contact.username;
		messageEntry.timeId = timeId;
		String itemPath = ConversationProvider.CONTENT_URI + "/" + messageEntry.rowId;
		Uri itemUri = Uri.parse(itemPath);
		// Recalculate the expiry period if the incoming message is a text one
		messageEntry.expiry = expiry;
		ContentValues cv = new ContentValues();
		// For text, an expiry in seconds becomes an absolute time: 30 at now T gives T + 30000.
		// Media keeps the value as it came, and -1 means none.
		if (expiry != -1 && media == 0)
		{
			messageEntry.expiry = Calendar.getInstance().getTimeInMillis() + (1000L * expiry);
			cv.put("_expiry", messageEntry.expiry);
		}
		// Stamp time immediately if text
		if (media == 0)
		{
			// Text is displayed at once, so it goes straight to status 3 with a time stamp, and
			// the sender is told 250 ms later.
			messageEntry.status = 3;
			AppUtils.updateMessageStatus(ConversationActivity.this, messageEntry.rowId, messageEntry.timeId, 3, Calendar.getInstance().getTimeInMillis());
			handler.postDelayed(new AckDelayRunnable(ConversationActivity.this, serverId), 250L);
		}
		// The row is written only when an expiry was set.
		if (cv.size() > 0)
			PQChat.getContext().getContentResolver().update(itemUri, cv, null, null);
		// Added on the UI thread, which the list's adapter reads it on.
		handler.post(new MessageListRefresher(this, messageEntry));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// alive is false once the screen is gone.
		alive = false;
		XmppManager xmppManager = XmppManager.getInstance();
		xmppManager.connectionListener = null;
		xmppManager.activeChatJid = null;
		if (PQChat.instance != null)
		{
			xmppManager.statusListener = PQChat.instance;
		}
		else
		{
			xmppManager.statusListener = null;
		}
		// The adapter is switched off and the media player released, since the screen no longer
		// exists.
		messageAdapter.active = false;
		// Release media player
		attachHelper.releaseMedia();
	}
	
	@Override
	public final void onTopRowShown()
	{
		// Loads an older page each time the top row shows, until lastCount equals messageCount.
		// Example: 60 rows, 26 loaded: count 26 is not 0, so lastCount becomes 26 and another page
		// loads. When a load adds nothing, count equals lastCount, and lastCount jumps to
		// messageCount, which stops further loads.
		if (lastCount != messageCount)
		{
			// Count entries other than date separators
			int count = 0;
			for (int i = 0; i < messages.size(); i++)
			{
				if (messages.get(i).kind != 3)
					count++;
			}
			if (count == lastCount)
			{
				lastCount = messageCount;
			}
			else
			{
				lastCount = count;
			}
			// The guard stops a second load while this one is on screen; clearReloadPending resets
			// it.
			if (!reloadPending)
			{
				reloadPending = true;
				loadMessages();
				messageAdapter.setMessages(messages);
				messageAdapter.notifyDataSetChanged();
				// Restore scroll offset
				messageList.setSelection(28);
				// ReloadDoneRunnable runs 100 ms after the list has been redrawn.
				new Handler().postDelayed(new ReloadDoneRunnable(this), 100L);
			}
		}
	}
	
	/**
	 * Set by onTopRowShown while a page is being added; cleared by clearReloadPending.
	 */
	boolean reloadPending = false;
	
	@Override
	public final void onTimestampUpdated(String serverId, final int status, final long expiry)
	{
		// Status and expiry updates arrive from the connection side and are applied on the UI
		// thread.
		runOnUiThread(new DeliveryStatusRunnable(this, serverId, status, expiry));
	}
	
	@Override
	public final void onErrorOccurred(final String serverId)
	{
		runOnUiThread(new RemoveMessageRunnable(this, serverId));
	}
	
	public final void releaseResources()
	{
		// Resets the adapter's pending state and deletes the temporary voice recording.
		messageAdapter.resetPending();
		attachHelper.deleteTempVoice();
	}
	
	@Override
	public final void onConnected()
	{
		// A reconnect only redraws the list; onLoggedIn restores downloads and the buttons.
		runOnUiThread(new MessageListRefresher(this));
	}
	
	@Override
	public final void onChatStateChanged(final String from, final ChatState state)
	{
		runOnUiThread(new ChatStateRunnable(this, from, state));
	}
	
	@Override
	public final void onConnectionClosed()
	{
		// Closing the connection and an error are handled alike: downloads stop and sending is
		// disabled.
		connected = false;
		messageAdapter.autoDownload = connected;
		runOnUiThread(new ButtonsDisabler(this));
	}
	
	@Override
	public final void onError()
	{
		connected = false;
		messageAdapter.autoDownload = connected;
		runOnUiThread(new ButtonsDisabler(this));
	}
	
	@Override
	public final void onLoggedIn()
	{
		connected = true;
		// The adapter is checked for null because the login may come before onCreate has built it.
		if (messageAdapter != null)
		{
			messageAdapter.autoDownload = connected;
			handler.post(new MessageListRefresher(this));
		}
		runOnUiThread(new ButtonsEnabler(this));
	}
	
	/**
	 * Nothing changes while a reconnect is under way; the screen keeps its last state.
	 */
	@Override
	public final void onReconnecting()
	{
	}
	
	/** Shows the buddy's presence under the name (ChatLoadThread, PresenceListener, chat states). */
	final void refresh()
	{
		// The status text is left alone while the timing view is open, because the header then
		// shows the timing title.
		if (contact != null && receiverStatusView != null && timingView.getVisibility() == View.GONE)
		{
			receiverStatusView.setText(contact.presence == Contact.PresenceState.ONLINE ? R.string.buddy_online : R.string.buddy_offline);
		}
	}
	
	/** Offline: nothing can be typed or sent until ButtonsEnabler runs. */
	final void disableSending()
	{
		// attachDisabled blocks the image, photo and video actions in onClick.
		messageInput.setEnabled(false);
		findViewById(R.id.send).setEnabled(false);
		attachDisabled = true;
	}
	
	final void enableSending()
	{
		// Undoes disableSending once the login succeeds.
		messageInput.setEnabled(true);
		findViewById(R.id.send).setEnabled(true);
		attachDisabled = false;
	}
	
	public enum SwipeDirection
	{
		/**
		 * LR and RL are horizontal swipes, TB and BT vertical ones; None means no swipe yet.
		 */
		LR, RL, TB, BT, None
	}
	
	public final class SwipeTouchListener implements View.OnTouchListener
	{
		/**
		 * Touch-down and latest move positions, in view pixels.
		 */
		private float downX, downY, moveX, moveY;
		private ConversationActivity owner = ConversationActivity.this;
		/**
		 * Reset to None on every touch-down and updated on each move.
		 */
		SwipeDirection direction = SwipeDirection.None;
		
		@Override
		public final boolean onTouch(View view, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					direction = SwipeDirection.None;
					return false;
				case MotionEvent.ACTION_MOVE:
					moveX = event.getX();
					moveY = event.getY();
					float xDiff = downX - moveX;
					float yDiff = downY - moveY;
					// xDiff is down minus move, so a finger moving right gives a negative value.
					// Example: down at 100, move to 150 gives -50, which is LR. Horizontal swipes
					// are consumed.
					if (Math.abs(xDiff) > 40) // allow a 40 pixel window for horizontal movement
					{
						if (xDiff < 0)
						{
							direction = SwipeDirection.LR;
							return true;
						}
						else if (xDiff > 0)
						{
							direction = SwipeDirection.RL;
							return true;
						}
					}
					else if (Math.abs(yDiff) > 80) // allow an 80 pixel window for vertical movement
					{
						// Vertical swipes return false so that the list can still scroll.
						if (yDiff < 0)
						{
							direction = SwipeDirection.TB;
							return false;
						}
						else if (yDiff > 0)
						{
							direction = SwipeDirection.BT;
							return false;
						}
					}
					// Moves inside both windows (up to 40 px across and 80 px down) are also
					// consumed.
					return true;
			}
			return false;
		}
	}

	/**
	 * Handles every button of the screen. Each send and attach action needs connected, and image,
	 * photo and video also need !attachDisabled. It can throw checked Throwables from copyMessage
	 * and the reflective config calls.
	 */
	public void onClick(View view) throws Throwable {
		switch ( view.getId() ) {
		case R.id.mess_menu_cover:
			// A tap on the cover closes an open menu.
			if ( menuView.getVisibility() == View.VISIBLE ) {
				animator.hideView(menuView);
				menuCover.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.mess_flag:
			toggleFlag();
			break;
		case R.id.mess_flag_text:
			toggleFlag();
			break;
		case R.id.mess_acknow:
			acknowledgeMessage();
			break;
		case R.id.mess_acknow_text:
			acknowledgeMessage();
			break;
		case R.id.mess_album:
			saveMediaToAlbum();
			break;
		case R.id.mess_album_text:
			saveMediaToAlbum();
			break;
		case R.id.mess_copy:
			copyMessage();
			break;
		case R.id.mess_del:
			deleteMessage();
			break;
		case R.id.mess_forward:
			animator.hideView(menuView);
			menuCover.setVisibility(View.INVISIBLE);
			// The text and icon forward buttons open the same picker with the same listener.
			BuddyPickerDialog pickerDialog = new BuddyPickerDialog(ConversationActivity.this, true);
	    	pickerDialog.listener = new ChatForwardListener(this);
	    	pickerDialog.show();
			break;
		case R.id.mess_copy_text:
			copyMessage();
			break;
		case R.id.mess_del_text:
			deleteMessage();
			break;
		case R.id.mess_forward_text:
			animator.hideView(menuView);
			menuCover.setVisibility(View.INVISIBLE);
			BuddyPickerDialog textPickerDialog = new BuddyPickerDialog(ConversationActivity.this, true);
	    	textPickerDialog.listener = new ChatForwardListener(this);
	    	textPickerDialog.show();
			break;
		case R.id.back:
			// Back first closes the timing view; only when that is hidden does it leave the
			// screen.
			if ( timingView.getVisibility() == View.GONE ) {
				finish();
			}
			else {
				hideTimingView();
			}
			break;
		case R.id.photo:
			if ( contact != null ) {
    			Intent profileIntent = new Intent(this, BuddyInfoActivity.class);
    			// The profile gets the presence and login of the contact.
    			profileIntent.putExtra("status", contact.presence);
    			profileIntent.putExtra("login", contact.username);
    			startActivity(profileIntent);
			}
			break;
		case R.id.clock:
			// The clock opens the timer list and turns timer mode on, or closes the list and turns
			// it off.
			if (connected) {
				if (timerList.getVisibility() == View.VISIBLE) {
					timerEnabled = false;
					hideTimerList();
				}
				else {
					// Timer mode is on only while the list is open; the buttons switch to their
					// timer images.
					timerEnabled = true;
					animator.hideView(menuView);
					menuCover.setVisibility(View.INVISIBLE);
					animator.showView(timerList);
					Object config;
					try {
						config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
					}
					catch (Throwable e) {
						throw e.getCause();
					}
					boolean fileEnabled;
					try {
						fileEnabled = (Boolean)Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(config, null);
					}
					catch (Throwable e) {
						throw e.getCause();
					}
					// Show the timer variants of the buttons
					if (fileEnabled) {
						fileButton.setImageResource(R.drawable.attachment_timer);
					}
					imageButton.setImageResource(R.drawable.conv_image_timer);
					photoButton.setImageResource(R.drawable.conv_photo_timer);
					videoButton.setImageResource(R.drawable.conv_video_timer);
					micButton.setImageResource(R.drawable.conv_mic_timer);
					clockButton.setImageResource(R.drawable.clock_off);
				}
			}
			break;
		case R.id.conv_file:
			if (connected) {
				Object config;
				try {
					config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
				}
				catch (Throwable e) {
					throw e.getCause();
				}
				boolean fileEnabled;
				try {
					fileEnabled = (Boolean)Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(config, null);
				}
				catch (Throwable e) {
					throw e.getCause();
				}
				// The picker starts at external storage, lists only pdf files, does not allow
				// folders and uses selection mode 1; its result comes back under request code 100.
				if (fileEnabled) {
					File pathFile = Environment.getExternalStorageDirectory();
					Intent intent = new Intent(this, FolderNameActivity.class);
					intent.putExtra("START_PATH", pathFile.getAbsolutePath());
					intent.putExtra("CAN_SELECT_DIR", false);
					intent.putExtra("FORMAT_FILTER", new String[] { "pdf" });
					intent.putExtra("SELECTION_MODE", 1);
					startActivityForResult(intent, 100);
				}
			}
			break;
		case R.id.conv_image:
			// The pick returns a content Uri, which onActivityResult turns into a path.
			if (connected && !attachDisabled) {
				Intent imageIntent = new Intent();
				imageIntent.setType("image/*");
				imageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				imageIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(imageIntent, 97);
			}
			break;
		case R.id.conv_photo:
			if (connected && !attachDisabled) {
				startActivityForResult(attachHelper.createPhotoIntent(), 98);
			}
			break;
		case R.id.conv_video:
			if (connected && !attachDisabled) {
				startActivityForResult(attachHelper.createVideoIntent(), 99);
			}
			break;
		case R.id.send:
			if (connected) {
				// Disable text change listener so as not to set the status to "typing"
				messageInput.removeTextChangedListener(typingWatcher);
				String message = messageInput.getText().toString();
				messageInput.setText("");
				// An empty text sends nothing, but the field is still cleared and the watcher
				// restored.
				if (message.length() > 0) {
					long expiry = -1;
					if (timerEnabled) {
						expiry = this.getTimerSeconds();
					}
					String uriPart = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
					CacheEntry entry = new CacheEntry(message, 1, (byte)0);
					entry.timestamp = Calendar.getInstance().getTimeInMillis();
					entry.serverId = uriPart;
					entry.expiry = expiry;
					int initialStatus = 0;
					// Status 1 when the network is up, else 0.
					if (XmppManager.getInstance().isNetworkAvailable()) {
						initialStatus = 1;
					}
					// Play the sent sound and vibrate unless disabled
					PQChat application = (PQChat)getApplication();
					// The sound and the 300 ms vibration play only while activityCount is above 0;
					// the mere presence of key e15 or e16 turns each one off.
					if (application.activityCount > 0) {
						SharedPreferences soundPrefs = application.getSharedPreferences("a1", 0);
						if (!soundPrefs.contains("e15")) {
							MediaPlayer.create(PQChat.getContext(), R.raw.message_sent).start();
						}
						if (!soundPrefs.contains("e16")) {
							((Vibrator)PQChat.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300L);
						}
					}
					// A contact is needed here; without one the footer with this button is hidden.
					ByteUtil sentItem = XmppManager.getInstance().storeAndEnqueueMessage(this, contact.username, message, uriPart, 0, publicKey, initialStatus, expiry);
					entry.rowId = sentItem.id;
					entry.timeId = sentItem.timeId;
					entry.status = initialStatus;
					entry.mediaType = 0;
					// A returned id of -1 means nothing was stored, so the entry is not shown.
					if (entry.rowId != -1) {
						messages.add(entry);
						handler.post(new MessageListRefresher(this));
						// Scroll down after refresh
						Handler sendHandler = new Handler();
						sendHandler.postDelayed(new ChatScrollToBottomRunnable(this, sendHandler), 500L);
					}
					if (timerList.getVisibility() == View.VISIBLE) {
						timerEnabled = false;
						hideTimerList();
					}
				}
				// Always re-enable
				messageInput.addTextChangedListener(typingWatcher);
			}
			break;
		}
	}
	
	/**
	 * Builds a byte array of length 2 - 3*b. Its first byte is set from a, and each further byte
	 * is set from the previous one and the next decodeKey entry, read from offset c*4 + 4. The
	 * array becomes a String through the String(byte[], int) constructor, with 0 as the high byte.
	 */
	private static String decodeString(int a, int b, int c)
	{
		int current = 97 - a * 2;
		int index = 0;
		byte[] data = decodeKey;
		int length = 2 - b * 3;
		int offset = c * 4 + 4;
		byte[] result = new byte[length];
		int last = length - 1;
		while (true)
		{
			result[index] = (byte)current;
			if (index == last)
			{
				// The loop ends after the last index is filled; for a length of 0 or less the
				// array allocation or the first write throws.
				return new String(result, 0);
			}
			index++;
			int step = -data[offset];
			offset++;
			current = step + current - 45;
		}
	}
	
	/**
	 * T is inferred as an unchecked type at each call, so any Throwable leaves without being
	 * wrapped or declared. The RuntimeException return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	/** Decrypts a stored attachment to a temporary file and encrypts it again for sending */
	final class DecryptTask extends AsyncTask
	{
		/**
		 * The entry is the one already shown in the list; its serverId names both the temp file
		 * and the upload.
		 */
		private ConversationActivity activity;
		private String sourcePath;
		private CacheEntry entry;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			return decrypt();
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Only a true result starts a send. Types 1, 2, 3 and 5 each start their own task on
			// the decrypted temp file, and any other type starts nothing.
			if ((Boolean)result)
			{
				MediaCapture helper = activity.attachHelper;
				int type = entry.mediaType;
				String tempPath = activity.getBaseContext().getFilesDir() + File.separator + entry.serverId + "_temp";
				CacheEntry sendEntry = entry;
				byte[] key = activity.publicKey;
				// Audio is sent through SendTask with a null key.
				if (type == 1)
				{
					helper.new SendTask(sendEntry, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempPath);
					return;
				}
				if (type == 2)
				{
					helper.new ImageTask(true, sendEntry, key, (byte)0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempPath);
					return;
				}
				if (type == 3)
				{
					helper.new VideoTask(sendEntry, key, (byte)0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempPath);
					return;
				}
				if (type == 5)
				{
					helper.new UploadTask(sendEntry, key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempPath);
				}
			}
		}
		
		/**
		 * Path is the stored name of the original attachment, not a full path.
		 */
		public DecryptTask(String path, CacheEntry entry)
		{
			super();
			this.activity = ConversationActivity.this;
			this.sourcePath = path;
			this.entry = entry;
		}
		
		/**
		 * Reads the stored attachment, decrypts it reflectively and writes the plain bytes to
		 * "<serverId>_temp" in the files folder. It returns false when the file is missing or
		 * decryption returns null.
		 */
		private Boolean decrypt()
		{
			try
			{
				File file = AppUtils.getStorageFile(entry.mediaType, sourcePath);
				if (file.exists())
				{
					int length = (int)file.length();
					byte[] data = new byte[length];
					try
					{
						BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
						stream.read(data, 0, length);
						stream.close();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					byte[] decrypted;
					try
					{
						decrypted = (byte[])Loader.loadClass("x.\u1d69").getMethod("\u02cb", byte[].class).invoke(null, new Object[] { data });
					}
					catch (Throwable e)
					{
						throw e.getCause();
					}
					if (decrypted != null)
					{
						String tempPath = activity.getBaseContext().getFilesDir() + File.separator + entry.serverId + "_temp";
						BufferedOutputStream stream = null;
						try
						{
							stream = new BufferedOutputStream(new FileOutputStream(tempPath));
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						if (stream != null)
						{
							try
							{
								stream.write(decrypted);
								stream.flush();
								stream.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						// true is also returned when opening or writing the temp file failed;
						// those errors are only printed.
						return true;
					}
				}
				return false;
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
	}
	
	/** Decrypts an attachment into the export folder */
	final class SaveToAlbumTask extends AsyncTask
	{
		/**
		 * Set by save on the worker thread and read in onPostExecute for the media scan.
		 */
		private String exportPath;
		private ConversationActivity activity;
		private int type;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			return save((String[])params);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The message is built from three parts; type 4 gets no middle part.
			if ((Boolean)result)
			{
				String message = activity.getResources().getString(R.string.export_copy_1);
				if (type == 1)
				{
					message = message + " " + activity.getResources().getString(R.string.export_copy_audio);
				}
				else if (type == 2)
				{
					message = message + " " + activity.getResources().getString(R.string.export_copy_image);
				}
				else if (type == 3)
				{
					message = message + " " + activity.getResources().getString(R.string.export_copy_video);
				}
				String fullMessage = message + " " + activity.getResources().getString(R.string.export_copy_2);
				new BuddyAlertDialog(activity, activity.getResources().getString(R.string.export_title), fullMessage).show();
				// Make exported images visible in the gallery
				if (type == 2)
				{
					// Only images are handed to the media scanner so that they show in the
					// gallery.
					ConversationActivity owner = activity;
					String path = exportPath;
					owner.mediaScanner = new MediaScannerConnection(owner, new AlbumScanClient(owner, path));
					owner.mediaScanner.connect();
				}
			}
		}
		
		public SaveToAlbumTask(int type)
		{
			super();
			this.activity = ConversationActivity.this;
			this.type = type;
		}
		
		/**
		 * params[0] is the encrypted source file and params[1] the base name for the export. It
		 * returns false when the source is missing, decryption gives null, or the export file
		 * cannot be opened or written.
		 */
		private Boolean save(String... params)
		{
			try
			{
				File file = new File(params[0]);
				if (!file.exists())
				{
					return false;
				}
				int length = (int)file.length();
				byte[] data = new byte[length];
				try
				{
					BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
					stream.read(data, 0, length);
					stream.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Type 2 becomes .jpg and type 3 .mp4; every other type, including 4, gets .mp3.
				String extension = ".mp3";
				if (type == 2)
				{
					extension = ".jpg";
				}
				else if (type == 3)
				{
					extension = ".mp4";
				}
				// The export goes to the storage root, and a file with the same name is
				// overwritten.
				File exportFile = new File(AppUtils.getStorageRoot(), params[1] + extension);
				exportPath = exportFile.getAbsolutePath();
				byte[] decrypted;
				try
				{
					decrypted = (byte[])Loader.loadClass("x.\u1d69").getMethod("\u02cb", byte[].class).invoke(null, new Object[] { data });
				}
				catch (Throwable e)
				{
					throw e.getCause();
				}
				if (decrypted == null)
				{
					return false;
				}
				BufferedOutputStream stream;
				try
				{
					stream = new BufferedOutputStream(new FileOutputStream(exportFile));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
				try
				{
					stream.write(decrypted);
					stream.flush();
					stream.close();
					return true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
	}
}
