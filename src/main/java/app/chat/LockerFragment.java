/*
 * Shows the locker, a list of notes and attachments stored through LockerProvider, with attach
 * buttons and a long-press menu to copy, forward or delete an entry. onCreateView wires the views
 * and calls initialize, which loads the stored rows into messages, binds them to a LockerAdapter
 * and builds the MediaCapture whose listener hands finished attachments to addMediaToQueue. Each
 * new entry is appended to messages, a refresh is posted on handler and a scroll follows 500 ms
 * later. onActivityResult turns picker and camera results into placeholder entries and starts one
 * background task for each.
 */
package app.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public final class LockerFragment extends BaseFragment implements TopRowListener {

	/**
	 * Read by buildKeyString from a computed start index, and its entry at index 4 seeds both
	 * clipboard labels in copySelectedMessage.
	 */
	static final byte[] keyBytes = {114, -94, 13, 80, 0};

	ListView messageList;
	/**
	 * Backs the adapter, date separator entries (type 3) included; it is null until initialize
	 * runs with the list view present.
	 */
	ArrayList<CacheEntry> messages;

	LockerAdapter adapter;

	View photoButton;
	View fileButton;
	View videoButton;
	View imageButton;

	View menuCover;
	View menuView; // Allows copy, forward or delete a message
	private View copyButton;
	private View forwardButton;
	private View deleteButton;

	MessageEditText messageInput;
	private TextView recordTimeView;

	Context appContext;

	Handler handler;

	/**
	 * Built by initialize with no key, recordTimeView as its status view and a LockerMediaListener
	 * that hands finished attachments to addMediaToQueue.
	 */
	MediaCapture attachLoader;

	private TextView receiverNameView;
	private View saveButton;

	AnimationHelper animationHelper;

	{
		// Runs before any constructor body; selectedIndex -1 means no row is selected and
		// menuShowing false means the message menu starts closed.
		fileButton = null;
		selectedIndex = -1;
		menuShowing = false;
	}

	int selectedIndex;
	boolean menuShowing;
	View attachesView;

	/**
	 * Saves typed text as a text entry (mediaType 0), inserting the row first so the entry is
	 * listed with its provider id. The name base is prefix, hex time and a random code,
	 * lowercased; a time of 4095 ms contributes fff.
	 */
	static void addTextMessage(LockerFragment fragment, String text) {
		String fileNameBase = (PQChat.getInstance().getPrefix()
				+ Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode())
				.toLowerCase(Locale.getDefault());
		CacheEntry entry = new CacheEntry(text, 1, (byte) 0);
		entry.rowId = AppUtils.insertMediaMessage(fragment.appContext, text, 0, fileNameBase);
		entry.timestamp = Calendar.getInstance().getTimeInMillis();
		entry.mediaType = 0;
		fragment.messages.add(entry);
		fragment.handler.post(new LockerRefreshRunnable(fragment));
		Handler scrollHandler = new Handler();
		// The scroll runs 500 ms after the refresh was posted, giving the refresh time to run
		// first; new Handler() needs the caller to be on a looper thread.
		scrollHandler.postDelayed(new LockerScrollRunnable(fragment, scrollHandler), 500L);
	}

	/**
	 * Every entry is saved, but only voice notes (mediaType 1) are added to the visible list.
	 */
	static void storeMessage(LockerFragment fragment, CacheEntry entry) {
		// Other media types were already appended as placeholders by onActivityResult, so only
		// voice notes still need adding here; the saved file id is entry.serverId.
		entry.rowId = AppUtils.insertMediaMessage(fragment.appContext, entry.text, entry.mediaType, entry.serverId);
		if (entry.mediaType == 1) {
			fragment.messages.add(entry);
			fragment.handler.post(new LockerRefreshRunnable(fragment));
			Handler scrollHandler = new Handler();
			scrollHandler.postDelayed(new LockerScrollRunnable(fragment, scrollHandler), 500L);
		}
	}

	/** A finished attachment (LockerMediaListener): stored in the locker and its row redrawn. */
	final void addMediaToQueue(CacheEntry entry) {
		if (entry == null) {
			return;
		}
		if (entry.mediaType > 0) {
			storeMessage(this, entry);
		} else {
			// A failed attachment (mediaType -1): its placeholder goes.
			messages.remove(entry);
		}
		handler.post(new LockerRefreshRunnable(this));
	}

	/**
	 * Only texts (mediaType 0) are copied. Any other entry just closes the menu.
	 */
	static void copySelectedMessage(LockerFragment fragment) {
		try {
			// selectedIndex must be a valid index here; -1 makes get throw, and the catch below
			// passes that on unchecked.
			if (fragment.messages.get(fragment.selectedIndex).mediaType == 0) {
				Object keyHolder;
				try {
					// A static no-argument method of a class loaded by name returns the helper
					// instance used for the next three calls.
					keyHolder = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
				} catch (Throwable e) {
					throw e.getCause();
				}
				Context context = PQChat.getContext();
				byte[] key;
				try {
					Object[] args = {context};
					Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyHolder, args);
					key = null;
				} catch (Throwable e) {
					throw e.getCause();
				}
				int encrypt;
				try {
					// Encryption is on by default; the setting a5 turns it off only when it equals
					// no in any letter case, and a missing setting keeps it on.
					encrypt = 1;
					String setting;
					if ((setting = AppUtils.loadEncryptedPref("a5")) != null) {
						encrypt = !setting.equalsIgnoreCase("no") ? 1 : 0;
					}
					try {
						// A null key also turns encryption off, so the text is copied as is.
						key = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u141d", null).invoke(keyHolder, null);
					} catch (Throwable e) {
						throw e.getCause();
					}
					if (key == null) {
						encrypt = 0;
					}
				} catch (ReadException | CodecException | CryptoAuthException | CryptoDataException e) {
					encrypt = 0;
				}
				ClipboardManager clipboard = (ClipboardManager) fragment.activity.getSystemService(Context.CLIPBOARD_SERVICE);
				String text = fragment.messages.get(fragment.selectedIndex).text;
				byte labelSeed = keyBytes[4];
				// The label comes from buildKeyString with all three arguments taken from
				// keyBytes[4], and the plain clip is built first so it is the one used when
				// encryption is off.
				ClipData clip = ClipData.newPlainText(buildKeyString(labelSeed, labelSeed, labelSeed).intern(), text);
				// Encryption takes the text's bytes in the platform default charset, and the
				// Base64 result replaces the plain clip under the same label.
				if (encrypt != 0) {
					// NO_WRAP puts the ciphertext on the clipboard as a single line.
					String encrypted = Base64.encodeToString(PQChatCrypto.Encrypt(key, text.getBytes()), Base64.NO_WRAP);
					byte encryptedLabelSeed = keyBytes[4];
					clip = ClipData.newPlainText(buildKeyString(encryptedLabelSeed, encryptedLabelSeed, encryptedLabelSeed).intern(), encrypted);
					Toast.makeText(fragment.activity, fragment.getHostContext().getString(R.string.clipboard_content_is_encrypted), Toast.LENGTH_SHORT).show();
				}
				clipboard.setPrimaryClip(clip);
				// Schedule a broadcast one minute later
				AlarmManager alarmManager = (AlarmManager) fragment.activity.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(PQChat.getContext(), AlarmReceiver.class);
				// Request code 0 and a bare intent make this PendingIntent equal to the one made
				// by any earlier copy, which is what lets the cancel below find it.
				PendingIntent broadcast = PendingIntent.getBroadcast(PQChat.getContext(), 0, intent, 0);
				// The pending clear is cancelled before a new one is set, so only one clear is
				// ever pending. It fires 60000 ms (one minute) after the copy.
				alarmManager.cancel(broadcast);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, broadcast);
			}
			fragment.animationHelper.hide(fragment.menuView);
			fragment.menuCover.setVisibility(View.INVISIBLE);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static void showForwardDialog(LockerFragment fragment) {
		fragment.animationHelper.hide(fragment.menuView);
		fragment.menuCover.setVisibility(View.INVISIBLE);
		BuddyPickerDialog dialog = new BuddyPickerDialog(fragment.activity, false);
		dialog.listener = new LockerForwardListener(fragment);
		dialog.show();
	}

	static void showDeleteDialog(LockerFragment fragment) {
		fragment.animationHelper.hide(fragment.menuView);
		fragment.menuCover.setVisibility(View.INVISIBLE);
		DeleteMessageDialog dialog = new DeleteMessageDialog(fragment.activity, (byte) 0);
		dialog.listener = new LockerDeleteListener(fragment);
		dialog.show();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		try {
		View view = inflater.inflate(R.layout.locker, container, false);

		messageList = (ListView) view.findViewById(R.id.messages);
		messageList.setDividerHeight(0);

		recordTimeView = (TextView) view.findViewById(R.id.record_time);
		messageInput = (MessageEditText) view.findViewById(R.id.message);

		receiverNameView = (TextView) view.findViewById(R.id.receiver_name);
		saveButton = view.findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveClickListener(this));
		View dottedLine = view.findViewById(R.id.dotted_line);
		dottedLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		attachesView = view.findViewById(R.id.attaches);
		fileButton = view.findViewById(R.id.conv_file);
		Object instance;
		try {
			instance = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
		} catch (Throwable e) {
			throw e.getCause();
		}
		boolean extraAllowed;
		try {
			extraAllowed = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cf", null).invoke(instance, null);
		} catch (Throwable e) {
			throw e.getCause();
		}
		if (!extraAllowed) {
			fileButton.setVisibility(View.GONE);
		} else {
			fileButton.setOnClickListener(new FilePickClickListener(this));
		}
		imageButton = view.findViewById(R.id.conv_image);
		imageButton.setOnClickListener(new ImagePickClickListener(this));
		photoButton = view.findViewById(R.id.conv_photo);
		photoButton.setOnClickListener(new PhotoCaptureClickListener(this));
		videoButton = view.findViewById(R.id.conv_video);
		videoButton.setOnClickListener(new VideoCaptureClickListener(this));
		attachesView.setOnTouchListener(new LockerAttachTouchListener(this));

		menuView = view.findViewById(R.id.mess_menu);
		menuView.setVisibility(View.INVISIBLE);
		menuCover = view.findViewById(R.id.mess_menu_cover);
		menuCover.setVisibility(View.INVISIBLE);
		messageList.setOnItemLongClickListener(new LockerLongClickListener(this));
		messageList.setOnItemClickListener(new LockerItemClickListener(this));
		copyButton = view.findViewById(R.id.mess_copy);
		copyButton.setOnClickListener(new LockerCopyClickListener(this));
		forwardButton = view.findViewById(R.id.mess_forward);
		forwardButton.setOnClickListener(new LockerForwardClickListener(this));
		deleteButton = view.findViewById(R.id.mess_del);
		deleteButton.setOnClickListener(new LockerDeleteClickListener(this));

		// Without an activity nothing here calls initialize, so messages, adapter and attachLoader
		// stay null until it is called later.
		if (activity != null) {
		    if (this.handler == null) {
				this.handler = new Handler();
		    }
		    appContext = activity.getApplicationContext();
		    initialize(appContext);
		}

		return view;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Can run before the views exist; then the list and adapter are skipped, but the animation
	 * helper and MediaCapture are still built. Each call reloads messages from the provider,
	 * dropping placeholders that were never stored.
	 */
	public final void initialize(Context context) {
		appContext = context;
		if (this.handler == null) {
		    this.handler = new Handler();
		}
		if (this.messageList != null) {
			messages = new ArrayList<CacheEntry>();
			loadMessages();
			adapter = new LockerAdapter(context, messages, this);
			this.messageList.setAdapter(this.adapter);
		}
		animationHelper = new AnimationHelper(context);
		attachLoader = new MediaCapture(context);
		attachLoader.key = null;
		// The status view is recordTimeView, which is still null if this ran before onCreateView.
		attachLoader.statusView = recordTimeView;
		attachLoader.listener = new LockerMediaListener(this);
	}

	/**
	 * Builds messages in cursor order with a date separator before each day's rows by walking the
	 * cursor backwards and reversing at the end: rows A on day 1 and B, C on day 2 give C, B, sep
	 * 2, A, sep 1, reversed to sep 1, A, sep 2, B, C. messages must start empty, since the reverse
	 * flips every entry.
	 */
	private void loadMessages() {
		Calendar today = Calendar.getInstance();
		Cursor c = appContext.getContentResolver().query(LockerProvider.CONTENT_URI,
				new String[] { "_id", "_type", "_time", "_message", "_file_id", "_media" },
				null, null, null);

		if (c.getCount() > 0) {
			c.moveToLast();
			do {
				if (c.isBeforeFirst()) {
					break;
				}
				long timestamp = c.getLong(c.getColumnIndex("_time"));
				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(timestamp);
				// Day, month and year are compared separately, so rows a month apart on the same
				// day number still count as different days.
				if (tmp.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH) || tmp.get(Calendar.MONTH) != today.get(Calendar.MONTH) || tmp.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
					// The separator closes the day just walked and is dated with the tracked day;
					// none is added ahead of the first row walked, which is only compared with
					// today.
					if (this.messages.size() > 0) {
						messages.add(new CacheEntry(
								AppUtils.formatDateWithWeekday(today.getTimeInMillis(), appContext),
								3));
					}
					today.setTimeInMillis(tmp.getTimeInMillis());
				}
				CacheEntry entry = new CacheEntry(c.getString(c.getColumnIndex("_message")), 1);
				entry.timestamp = timestamp;
				entry.serverId = c.getString(c.getColumnIndex("_file_id"));
				entry.rowId = c.getInt(c.getColumnIndex("_id"));
				entry.mediaType = c.getInt(c.getColumnIndex("_media"));
				messages.add(entry);
				// The first cursor row also gets its day's separator, which the reverse moves to
				// the top.
				if (c.getPosition() == 0) {
					messages.add(new CacheEntry(
							AppUtils.formatDateWithWeekday(today.getTimeInMillis(), appContext),
							3));
				}
				c.moveToPrevious();
			} while (true);
		}
		c.close();
		Collections.reverse(messages);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String text = "";
			int mediaType = 0;
			// Request codes 97 and 98 are images, 99 a video and 100 a file, giving the entry its
			// text and mediaType 2, 3 or 5.
			if (requestCode == 97 || requestCode == 98) {
				text = "image";
				mediaType = 2;
			} else
			if (requestCode == 99) {
				text = "video";
				mediaType = 3;
			} else
			if (requestCode == 100) {
				text = "file";
				mediaType = 5;
				data.getStringExtra("RESULT_PATH");
			}
			// Same name scheme as addTextMessage; it becomes the entry's serverId, which
			// storeMessage later saves as the file id.
			String fileNameBase = (PQChat.getInstance().getPrefix()
					+ Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode())
					.toLowerCase(Locale.getDefault());
			CacheEntry entry = new CacheEntry(text, 1, (byte) 0);
			entry.mediaType = mediaType;
			entry.timestamp = Calendar.getInstance().getTimeInMillis();
			entry.serverId = fileNameBase;

			// The placeholder is listed before its task starts, and the task is given this same
			// entry object.
			messages.add(entry);
			handler.post(new LockerRefreshRunnable(this));
			Handler scrollHandler = new Handler();
			scrollHandler.postDelayed(new LockerScrollRunnable(this, scrollHandler), 500L);

			MediaCapture mediaCapture = attachLoader;

			switch (requestCode) {
			case 97:
			  if (data.getData() != null) {
					Uri uri = data.getData();
					String filePath = AppUtils.getPathFromUri(mediaCapture.context, uri);
					mediaCapture.new ImageTask(false, entry, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
				}
				break;
			case 98:
				mediaCapture.new ImageTask(true, entry, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaCapture.outputPath});
				break;
			case 99:
				mediaCapture.new VideoTask(entry, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaCapture.outputPath});
				break;
			case 100:
				String filePath = data.getStringExtra("RESULT_PATH");
				// A file from the system picker comes as a content Uri (FilePickClickListener).
				if (filePath == null && data.getData() != null) {
					filePath = AppUtils.getPathFromUri(mediaCapture.context, data.getData());
				}
				mediaCapture.new UploadTask(entry, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
				break;
			}
		}
	}

	@Override
	public final void onTopRowShown() {
	}

	/**
	 * Marks every voice note (mediaType 1) as not playing, resets visible voice rows to the play icon, and
	 * deletes the temporary voice file.
	 */
	public final void resetPlayingState() {
		// Needs initialize to have run with the list view present, since adapter and attachLoader
		// are used without null checks.
		LockerAdapter adapter = this.adapter;
		for (int i = 0; i < adapter.messages.size(); i++) {
			if (adapter.messages.get(i).mediaType == 1) {
				adapter.messages.get(i).playing = false;
			}
		}
		for (int i = 0; i < adapter.rows.size(); i++) {
			if (adapter.rows.get(i).type == 1) {
				adapter.rows.get(i).imageView.setImageResource(R.drawable.play_icon);
			}
		}
		attachLoader.deleteTempVoice();
	}

    /**
     * Builds count*2+2 bytes: the first is seed*2+97 and each next is the previous value minus the
     * next keyBytes entry and 45, stored as its low eight bits, reading from index 4 - step*4, so
     * keyBytes needs count*2+1 entries from there. Hibyte 0 turns each byte into the char of the
     * same unsigned value.
     */
    private static String buildKeyString(int count, int seed, int step) {
	byte[] keyBytes2 = new byte[count * 2 + 2];
	int index = 4 - (step << 2);
	int last = seed * 2 + 97;
	int ident = 0;
	for (;;) {
	    keyBytes2[ident] = (byte) last;
	    if (++ident == keyBytes2.length) {
		break;
	    }
	    byte byte1 = keyBytes[index];
	    ++index;
	    last = last - byte1 - 45;
	}
	return new String(keyBytes2, 0);
    }

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Returns RuntimeException only in type, so callers can write throw rethrow(t); the
		// unchecked cast lets the original throwable pass unchanged.
		throw (T) thrown;
	}

}
