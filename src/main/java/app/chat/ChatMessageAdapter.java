/*
 * Turns a list of CacheEntry records into chat rows for a list view. getView builds a new
 * MessageFrame for each position: it picks a layout by direction, timer and group mode, then fills
 * it with text, audio, image, video or attachment content. Building an unseen incoming row also
 * sends the seen marker and stores the entry's absolute expiry, so drawing a row changes the
 * conversation store and uses the network. Missing media is fetched on the thread pool by four
 * AsyncTask inner classes; each downloads from the address in the entry's text, decrypts, saves
 * encrypted and, for one-to-one chats, asks MediaStoreClient to delete the media at that address.
 * messageViews keeps one frame per row id so updateMessage can restyle a row in place, and
 * setMessages and removeMessage clear it.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public final class ChatMessageAdapter extends BaseAdapter
{
	public boolean active = true;

	/**
	 * Passed as the first argument of sendRoomChatMarker whenever a group row is acknowledged;
	 * empty by default.
	 */
	public String senderName = "";
	
	/**
	 * When false, no media task is started from a row build. Missing images and video thumbnails
	 * keep the loading image, and missing audio or attachments are not fetched.
	 */
	public boolean autoDownload = false;

	/**
	 * Switches to the group layouts with sender photo and name, sends room markers instead of chat
	 * markers, marks each id in items displayed, and hides status icons.
	 */
	public boolean isGroup = false;

	Activity activity;
	/**
	 * The list shown, held by reference rather than copied; addMessage, removeFrom and
	 * removeMessage change it in place, so the caller's list changes too.
	 */
	ArrayList<CacheEntry> messages;

	/**
	 * Frames built by buildRow, at most one per row id; updateMessage finds a frame here by its
	 * list position to restyle it without rebuilding the row.
	 */
	ArrayList<MessageFrame> messageViews;
	/**
	 * Created on the constructing thread, so posted work runs on that thread's looper; buildRow
	 * uses it to call the listener after the current layout pass.
	 */
	Handler handler;

	/**
	 * When true, the flag marker stays hidden even for entries with flag 1.
	 */
	private boolean hideFlags = false;
	private ExpiryCountdownTask updater;
	/**
	 * May be null; then nothing is told when row 0 is built.
	 */
	private TopRowListener listener;

	/**
	 * The given list becomes the adapter's data as is, and flags sets hideFlags. The expiry
	 * updater is created with this adapter and its run method is called once, directly, before the
	 * constructor returns.
	 */
	public ChatMessageAdapter(Activity a, ArrayList list, TopRowListener lis,
			boolean flags)
	{
		activity = a;
		messages = list;
		listener = lis;
		hideFlags = flags;
		messageViews = new ArrayList<MessageFrame>();

		handler = new Handler();

		updater = new ExpiryCountdownTask(this);
		updater.run();
	}

	// RETURN THE NUMBER OF MESSAGES
	@Override
	public final int getCount()
	{
		return messages.size();
	}

	// RETURN A MESSAGE SPECIFIED BY A POSITION IN THE ARRAY
	@Override
	public final Object getItem(int position)
	{
		return messages.get(position);
	}

	// ITEM IDS ARE NOT USED
	@Override
	public final long getItemId(int position)
	{
		// Every position returns 0; BaseAdapter's default hasStableIds of false means the list
		// view does not rely on these ids.
		return 0;
	}

	// REPLACE MESSAGES ARRAY
	public final void setMessages(ArrayList<CacheEntry> list)
	{
		// Each slot is nulled before the clear. After this, getView calls fill messageViews from
		// scratch, so no frame keeps a position from the old list.
		for (int i = 0; i < messageViews.size(); i++)
		{
			messageViews.set(i, null);
		}

		messageViews.clear();
		// Nothing is redrawn here; callers follow with notifyDataSetChanged, as removeMessage
		// does.
		messages = list;
	}

	// RETURN A MESSAGE ROW FROM THE LAYOUT BY INFLATING IT
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so each call inflates and returns a new frame. A position at or
		// past the end returns null.
		if (position < messages.size())
		{
			return buildRow(position);
		}
		return null;
	}

	// GETS A ROW FROM THE MESSAGES ARRAY AND INFLATES IT
	@SuppressWarnings("deprecation")
	private MessageFrame buildRow(int position)
	{
		// Builds one row in four steps: inflate the layout for direction, timer and group; for
		// unacknowledged incoming text, send the seen reply; add content for mediaType; then set
		// the status icon and record the frame. Example: an incoming group text with expiry 30 and
		// status 2 inflates message_from_group_timer and, with a network, sends a room marker and
		// stores expiry as now plus 30000 ms.
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CacheEntry ce = messages.get(position);
		String message = ce.text;
		
		View rowView;
		// kind 1 is outgoing, kind 0 is incoming, and anything else is drawn as a divider row.
		// expiry -1 means the message has no timer; 0 means it has already expired.
		if (ce.kind == 1)
		{
			if (ce.expiry == -1)
			{
				rowView = vi.inflate(R.layout.message_to, null);
			}
			else
			{
				rowView = vi.inflate(R.layout.message_to_timer, null);
				// expiry 0 adds the expired mark over the timer layout; any other timed value just
				// uses the timer layout.
				if (ce.expiry == 0)
				{
					View t = rowView.findViewById(R.id.expired);
					t.setVisibility(View.VISIBLE);
				}
			}
			TextView mTime = (TextView) rowView.findViewById(R.id.time);
			// Outgoing rows show their time here; incoming rows set it after the acknowledgement
			// block below.
			mTime.setText(AppUtils.formatTime(ce.timestamp));
		}
		else if (ce.kind == 0)
		{
			if (ce.expiry == -1)
			{
				if (this.isGroup)
				{
					rowView = vi.inflate(R.layout.message_from_group, null);
				}
				else
				{
					rowView = vi.inflate(R.layout.message_from, null);
				}
			}
			else
			{
				if (this.isGroup)
				{
					rowView = vi.inflate(R.layout.message_from_group_timer, null);
				}
				else
				{
					rowView = vi.inflate(R.layout.message_from_timer, null);
				}
				if (ce.expiry == 0)
				{
					View t = rowView.findViewById(R.id.expired);
					t.setVisibility(View.VISIBLE);
				}
			}

			// An incoming entry with status 2 has not been acknowledged yet. Building its row
			// sends the seen reply and raises status to 3, so the reply goes out once per entry.
			// Without a network, status stays at 2 and the reply is tried again the next time the
			// row is built.
			if (ce.status == 2)
			{
				// Only text entries are acknowledged here. Image entries are acknowledged in
				// buildImageView or ImageLoadTask once a picture is shown, and other media types
				// are not acknowledged while the row is built.
				if (ce.mediaType == 0)
				{
					//TEXT
					
					//if network is available, send message reply, 
					//change status to reply sent
					if (XmppManager.getInstance().isNetworkAvailable())
					{
						if (!this.isGroup)
						{
							XmppManager.getInstance().sendChatMarker(ce.user, ce.serverId, 1); //reply
						}
						else
						{
							XmppManager.getInstance().sendRoomChatMarker(this.senderName, ce.user, ce.serverId);
						}
						
						//change status to reply sent
						ce.status = 3;
						
						//store expiry
						if (ce.expiry != -1)
						{
							//messages source
							Uri uri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + ce.rowId);
							// expiry is taken as a count of seconds and turned into an absolute
							// time in milliseconds, then written to the provider row under
							// _expiry. Example: 30 at a clock of 1,000,000 ms becomes 1,030,000.
							// Status is already 3, so later builds skip this block and the
							// conversion is not repeated.
							ContentValues values = new ContentValues();
							
							//update message expiry + time elapsed since displayed
							ce.expiry = (ce.expiry * 1000) + (Calendar.getInstance().getTimeInMillis());
							values.put("_expiry", ce.expiry);
							PQChat.getContext().getContentResolver().update(uri, values, null, null);
						}
						
						//mark as displayed
						if (!isGroup)
						{
							// One-to-one rows update their own stored status to 3 with the display
							// time; group rows instead mark each id listed in items as displayed
							// and the row itself as read.
							AppUtils.updateMessageStatus(activity, ce.rowId, ce.timeId, 3, Calendar.getInstance().getTimeInMillis());
						}
						else
						{
							if (ce.items != null)
							{
								for (int i = 0; i < ce.items.length(); i++)
								{
									// An item that is not an int is skipped, because the
									// JSONException leaves id at -1.
									int id = -1;
									try
									{
										id = ce.items.getInt(i);
									}
									catch (JSONException e){}
									if (id != -1)
									{
										AppUtils.markDisplayed(activity, id, Calendar.getInstance().getTimeInMillis());
									}
								}
							}
							
							AppUtils.markRead(activity, ce.rowId);
						}
					}
				}
			}
			
			//show time received
			TextView mTime = (TextView) rowView.findViewById(R.id.time);
			mTime.setText(AppUtils.formatTime(ce.timestamp));
			
			//add sender data
			if (this.isGroup && ce.user != null)
			{
				// Group sender details come from the contact list when a contact is found;
				// otherwise the entry's own thumbnail and fileName fill the photo and the name.
				Contact c = ContactLookup.findContact(ce.user);
				ImageView photo = (ImageView)rowView.findViewById(R.id.photo);
				TextView name = (TextView)rowView.findViewById(R.id.name);

				if (c != null)
				{
					//have contact
					
					//photo
					if (c.avatar != null)
					{
						Context co = PQChat.getContext();
						// The mask drawable is decoded from resources on every row build and
						// applied to the avatar by GroupAvatarBuilder before the photo is set.
						Bitmap bg = BitmapFactory.decodeResource(co.getResources(), R.drawable.mask);
						Bitmap la = GroupAvatarBuilder.maskBitmap(co, c.avatar, bg, new Point(0,0));	
						photo.setImageBitmap(la);
					}
					//name
					if (c.nickname != null)
					{
						name.setText(c.nickname);
					}
				}
				else
				{
					//unknown contact, use resource message's
					if (ce.thumbnail != null)
					{
						photo.setImageBitmap(ce.thumbnail);
					}
					if (ce.fileName != null)
					{
						name.setText(ce.fileName);
					}
				}
			}
		}
		else
		{
			// Divider rows still get content below, since mediaType is read for every entry; a
			// text divider with kind 3 is drawn grey, centred and without links.
			rowView = vi.inflate(R.layout.message_div, null);
		}

		// FLAG MARKER
		if (ce.flag == 1 && !hideFlags)
		{
			// The flag view is only made visible, never hidden, so the layout's default applies
			// when the flag is off.
			View t = rowView.findViewById(R.id.flag);
			t.setVisibility(View.VISIBLE);
		}

		// Add content
		FrameLayout fl = (FrameLayout) rowView.findViewById(R.id.message);

		// Every row, dividers included, is wrapped in a new MessageFrame that records its content
		// views for later updates.
		final MessageFrame mc = new MessageFrame(activity);

		// mediaType selects the content type: 0 text, 1 audio, 2 image, 3 video, 5 attachment. Any
		// other value leaves the frame empty. The same value is stored as contentType.
		if (ce.mediaType == 0)
		{
			TextView tv = new TextView(activity);
			// Links of every kind become clickable, except in kind 3 rows, which clear the mask
			// again below.
			tv.setAutoLinkMask(Linkify.ALL);

			if (ce.kind == 3)
			{
				tv.setAutoLinkMask(0);
				tv.setTextColor(0xFF999999);
				tv.setGravity(Gravity.CENTER);
			}
			// FONT COLOR TO AND FROM
			else if (ce.kind == 1)
			{
				tv.setLinkTextColor(0xFFEFDE82);
				tv.setTextColor(0xFFE5E5E5);
			}
			else
			{
				// Incoming text with a timer (expiry 0 or more) uses the same light colours as
				// outgoing text; incoming text without a timer is drawn dark grey with default
				// link colour.
				if (ce.expiry >= 0)
				{
					tv.setLinkTextColor(0xFFEFDE82);
					tv.setTextColor(0xFFE5E5E5);
				}
				else
				{
					tv.setTextColor(0xFF404040);
				}
			}

			tv.setText(message);
			// Font size comes from AppUtils in scaled pixels, so it follows the user's text scale
			// setting.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				AppUtils.getFontSize(activity));
			fl.addView(tv);

			mc.content = tv;
		}
		else if (ce.mediaType == 1)
		{
			// The expired placeholder replaces content only for incoming messages with
			// expiry 0. Outgoing expired media is still drawn normally.
			if (ce.expiry == 0 && ce.kind == 0)
			{
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				content.setImageResource(R.drawable.audio_expired);
				fl.addView(content);
			}
			else
			{
				// This view holds no image of its own; it sits beneath the play icon in the frame
				// and is kept as mc.content.
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}

				fl.addView(content); //transparent background

				//play icon
				ImageView playIcon = new ImageView(activity);
				if (this.isGroup)
				{
					playIcon.setPadding(5, 0, 0, 0);
				}
				else
				{
					playIcon.setPadding(15, 0, 0, 0);
				}
				playIcon.setImageResource(R.drawable.play_icon);
				
				//check for existence of file
				File file = AppUtils.getStorageFile(AppUtils.audioType, ce.serverId);
				if (!file.exists())
				{
					//FILE DOES NOT EXIST, ATTEMPT DOWNLOAD
					
					if (ce.text.contains("http"))
					{
						//AUTODOWNLOADING
						if (autoDownload)
						{
							//DOWNLOAD
							AudioDownloadTask adt = new AudioDownloadTask(ce);
							adt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
				
				fl.addView(playIcon);

				mc.content = content;
				mc.playIcon = playIcon;
			}
		}
		else if (ce.mediaType == 2)
		{
			if (ce.expiry == 0 && ce.kind == 0)
			{
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				content.setImageResource(R.drawable.image_expired);
				fl.addView(content);
			}
			else
			{
				// buildImageView may also start ImageLoadTask and acknowledge the entry, so image
				// rows have their own seen path.
				ImageView content = buildImageView(ce);
				fl.addView(content);

				mc.content = content;
			}
		}
		else if (ce.mediaType == 3)
		{
			if (ce.expiry == 0 && ce.kind == 0)
			{
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				content.setImageResource(R.drawable.movie_expired);
				fl.addView(content);
			}
			else
			{
				// Video rows show image_loading until ce.image is known; once VideoThumbTask or an
				// earlier build has filled it, later builds show it and start no task.
				ImageView content = new ImageView(activity);
				content.setImageResource(R.drawable.image_loading);
				if (this.isGroup)
				{
					content.setPadding(5, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				
				//if already have image, set stored one
				if (ce.image == null)
				{
					if (autoDownload)
					{
						//LOAD VID IMAGE THREAD
						VideoThumbTask task = new VideoThumbTask(content, ce);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else
				{
					content.setImageBitmap(ce.image);
				}
				fl.addView(content);
				
				//Play icon
				ImageView playIcon = new ImageView(activity);
				if (this.isGroup)
				{
					playIcon.setPadding(10, 0, 0, 0);
				}
				else
				{
					playIcon.setPadding(15, 0, 0, 0);
				}
				playIcon.setImageResource(R.drawable.play_icon);
				fl.addView(playIcon);

				mc.content = content;
				mc.playIcon = playIcon;
			}
		}
		else if (ce.mediaType == 5)
		{
			if (ce.expiry == 0 && ce.kind == 0)
			{
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				content.setImageResource(R.drawable.attachment_timer);
				fl.addView(content);
			}
			else
			{
				ImageView content = new ImageView(activity);
				if (this.isGroup)
				{
					content.setPadding(10, 0, 0, 0);
				}
				else
				{
					content.setPadding(15, 0, 0, 0);
				}
				
				fl.addView(content); //transparent background

				//attachment icon
				ImageView playIcon = new ImageView(activity);
				if (this.isGroup)
				{
					playIcon.setPadding(5, 0, 0, 0);
				}
				else
				{
					playIcon.setPadding(15, 0, 0, 0);
				}
				playIcon.setImageResource(R.drawable.attachment_icon);
				
				//check for existence of file
				File file = AppUtils.getStorageFile(AppUtils.othersType, ce.serverId);
				if (!file.exists())
				{
					//FILE DOES NOT EXIST, ATTEMPT DOWNLOAD
					
					if (ce.text.contains("http"))
					{
						//AUTODOWNLOADING
						if (autoDownload)
						{
							//DOWNLOAD
							AttachmentDownloadTask adt = new AttachmentDownloadTask(ce);
							adt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
				
				fl.addView(playIcon);

				mc.content = content;
				mc.playIcon = playIcon;
			}
		}

		// Building the row at position 0 is taken as the list having changed, and the listener is
		// told. This runs each time that row is rebuilt. It is told after the layout, as it may
		// load more rows into the list, which must not change while the list lays it out.
		if (position == 0 && listener != null)
		{
			final TopRowListener changed = listener;
			// The listener is copied into a final local, so the posted Runnable calls the listener
			// that was set when the row was built.
			handler.post(new Runnable() {
				@Override
				public void run() {
					changed.onTopRowShown();
				}
			});
		}

		// The row goes inside the frame before the status lookup, since findViewById on the frame
		// searches the row's views.
		mc.addView(rowView);
		mc.position = position;
		mc.messageId = ce.rowId;

		//ADD STATUS
		if (isGroup)
		{
			// Group rows keep the status view but hide it for both directions; dividers get no
			// statusView at all.
			if (ce.kind == 1 || ce.kind == 0)
			{
				mc.statusView = (ImageView) mc.findViewById(R.id.status);
				mc.statusView.setVisibility(View.GONE);
			}
		}
		else if (ce.kind == 1)
		{
			mc.statusView = (ImageView) mc.findViewById(R.id.status);
			
			if (mc.statusView != null)
			{
				mc.statusView.setVisibility(View.VISIBLE);
				int status = ce.status;
				// status runs 0 sending, 1 sent, 2 delivered, 3 seen, 4 green tick. Other values
				// leave the layout's default image.
				if (status == 0)
				{
					mc.statusView.setImageResource(R.drawable.mstatus_sending);
				}
				else if (status == 1)
				{
					mc.statusView.setImageResource(R.drawable.mstatus_sent);
				}
				else if (status == 2)
				{
					mc.statusView.setImageResource(R.drawable.mstatus_delivered);
				} 
				else if (status == 3)
				{
					mc.statusView.setImageResource(R.drawable.mstatus_seen);
				}
				else if (status == 4)
				{
					mc.statusView.setImageResource(R.drawable.green_tick);
				}
			}
		}
		else if (ce.kind == 0)
		{
			// Every status other than 4 leaves the status view at the layout's default visibility
			// and image.
			mc.statusView = (ImageView) mc.findViewById(R.id.status);
			// Incoming rows show a status icon only for status 4.
			if (ce.status == 4)
			{
				mc.statusView.setImageResource(R.drawable.green_tick);
				mc.statusView.setVisibility(View.VISIBLE);
			}
		}
		
		// Stored so code holding only the frame can tell which content views it carries.
		mc.contentType = ce.mediaType;

		boolean found = false;
		
		//check if message view already exists, then replace view
		outer: for (int i = 0; i < messageViews.size(); i++)
		{
			if (messageViews.get(i).messageId == ce.rowId)
			{
				messageViews.set(i, mc);
				found = true;
				break outer;
			}
		}

		if (!found)
		{
			messageViews.add(mc);
		}

		return mc;
	}

	/**
	 * Makes the image content view. With no bitmap on the entry it shows image_loading and, when
	 * autoDownload is on, starts ImageLoadTask; with a bitmap it shows it at once and, for status
	 * 2, does the acknowledgement ImageLoadTask would do in onPostExecute.
	 */
	private ImageView buildImageView(CacheEntry ce)
	{
		final CacheEntry message = ce;
		ImageView content = new ImageView(activity);
		content.setImageResource(R.drawable.image_loading);
		if (this.isGroup)
		{
			content.setPadding(5, 0, 0, 0);
		}
		else
		{
			content.setPadding(15, 0, 0, 0);
		}

		if (message.image == null)
		{
			if (autoDownload)
			{
				// cached is set to true as soon as the load is started, before any result is
				// known.
				message.cached = true;
				
				//LOAD IMAGE THREAD
				ImageLoadTask task = new ImageLoadTask(content, message);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else
		{
			// The store is marked before the marker is sent, and no expiry is written on this
			// path, unlike ImageLoadTask.onPostExecute.
			if (message.status == 2)
			{
				if (!isGroup)
				{
					AppUtils.updateMessageStatus(activity, message.rowId, message.timeId, 3, Calendar.getInstance().getTimeInMillis());
				}
				else
				{
					if (message.items != null)
					{
						for (int i = 0; i < message.items.length(); i++)
						{
							int id = -1;
							try
							{
								id = message.items.getInt(i);
							}
							catch (JSONException e){}
							if (id != -1)
							{
								AppUtils.markDisplayed(activity, id, Calendar.getInstance().getTimeInMillis());
							}
						}
					}
					
					AppUtils.markRead(activity, message.rowId);
				}
				
				// The entry is marked displayed even without a network. Only the reply and the
				// move to status 3 wait for a connection.
				if (XmppManager.getInstance().isNetworkAvailable())
				{
					if (!isGroup)
					{
						XmppManager.getInstance().sendChatMarker(message.user, message.serverId, 1); //reply
					}
					else
					{
						XmppManager.getInstance().sendRoomChatMarker(this.senderName, message.user, message.serverId);
					}
					message.status = 3;
				}
			}
			content.setImageBitmap(message.image);
		}

		return content;
	}

	// CLEAR READY FLAG ON AUDIO MESSAGES
	public final void resetPending()
	{
		// Only the flag in the entries changes; no row is redrawn here.
		for (int i = 0; i < messages.size(); i++)
		{
			// Only audio entries (mediaType 1) have their playing flag cleared.
			if (messages.get(i).mediaType == 1)
			{
				messages.get(i).playing = false;
			}
		}
	}

	/** Adds a sent text with its stored row id and time, and redraws (SendMessageRunnable). */
	public final void addMessage(String text, int rowId, long timestamp)
	{
		CacheEntry entry = new CacheEntry(text, 1, (byte) 0);
		entry.rowId = rowId;
		entry.timestamp = timestamp;
		// The entry is appended, so it becomes the last row; notifyDataSetChanged makes the list
		// call getView again for the new count.
		messages.add(entry);
		notifyDataSetChanged();
	}

	/** Takes every entry of this user off the list, and redraws (RefreshRunnable). */
	public final void removeFrom(String user)
	{
		// Walking from the end keeps indices not yet visited valid after a removal. A null user
		// removes nothing but still redraws.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			if (user != null && user.equalsIgnoreCase(messages.get(i).user))
			{
				messages.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	// UPDATE PRIORITY OF MESSAGE
	public final void updateStatus(int status, String serverId)
	{
		// Every entry whose serverId equals the given one, ignoring case, gets priority set to
		// status; entries with a null serverId are skipped. found keeps the last matching index.
		int found = -1;
		for (int i = 0; i < messages.size(); i++)
		{
			if (messages.get(i).serverId != null)
			{
				if (messages.get(i).serverId.compareToIgnoreCase(serverId) == 0)
				{
					messages.get(i).priority = status;
					found = i;
				}
			}
		}
		if (found != -1)
		{
			for (int i = 0; i < messageViews.size(); i++)
			{
				if (messageViews.get(i).position == found)
				{

				}
			}
		}
	}

	public final void updateMessage(String serverId, int status, long expiry)
	{
		// Each matching entry gets expiry and status, but only frames built at the last matching
		// position are restyled. Example: if entries 2 and 5 share the id, both change and only
		// the frame at position 5 calls setStatus, which for one-to-one rows writes status again.
		int found = -1;
		for (int i = 0; i < messages.size(); i++)
		{
			if (messages.get(i).serverId != null)
			{
				if (messages.get(i).serverId.compareToIgnoreCase(serverId) == 0)
				{
					messages.get(i).expiry = expiry;
					messages.get(i).status = status;
					found = i;
				}
			}
		}
		if (found != -1)
		{
			for (int i = 0; i < messageViews.size(); i++)
			{
				if (messageViews.get(i).position == found)
				{
					messageViews.get(i).setStatus(status);
				}
			}
		}
	}

	public final void removeMessage(String serverId)
	{
		// Only the last entry with a matching serverId is removed. setMessages is then called with
		// the same list to drop every stored frame, because later positions shift down by one and
		// updateMessage matches frames by position.
		int found = -1;
		
		for (int i = 0; i < messages.size(); i++)
		{
			if (messages.get(i).serverId != null)
			{
				if (messages.get(i).serverId.compareToIgnoreCase(serverId) == 0)
				{
					found = i;
				}
			}
		}
		
		if (found != -1)
		{
			messages.remove(found);
			setMessages(messages);
			notifyDataSetChanged();
		}
	}

	/**
	 * Loads the picture for an image entry off the UI thread and shows it in onPostExecute.
	 * doInBackground fills bitmap from the stored encrypted thumbnail, or by downloading,
	 * decrypting and storing the full image and its thumbnail. The entry is acknowledged only
	 * after a bitmap is shown.
	 */
	final class ImageLoadTask extends AsyncTask<Object, Object, Object>
	{
		private CacheEntry message;
		private ImageView imageView;
		private Bitmap bitmap;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			try
			{
				return loadImage();
			}
			catch (Throwable t)
			{
				// rethrow never returns; the throw in front of it only tells the compiler that
				// this branch ends.
				throw rethrow(t);
			}
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// Without a bitmap nothing happens: the view keeps image_loading and the entry stays
			// at status 2.
			if (imageView != null && bitmap != null)
			{
				// Storing the bitmap on the entry lets later row builds show it through
				// buildImageView without starting another task.
				message.image = bitmap;
				imageView.setImageBitmap(bitmap);
				
				//store expiry
				if (message.expiry != -1)
				{
					//messages source
					if (message.status == 2)
					{
						// This must come before the status block below, which may raise status to
						// 3 and would make this check skip the conversion. It converts seconds to
						// an absolute millisecond time, as for text.
						Uri uri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + message.rowId);
						ContentValues values = new ContentValues();
						
						//update message expiry + time elapsed since displayed
						message.expiry = (message.expiry * 1000) + (Calendar.getInstance().getTimeInMillis());
						values.put("_expiry", message.expiry);
						PQChat.getContext().getContentResolver().update(uri, values, null, null);
					}
				}

				// mark as displayed and send reply
				if (message.status == 2)
				{
					if (!isGroup)
					{
						AppUtils.updateMessageStatus(activity, message.rowId, message.timeId, 3, Calendar.getInstance().getTimeInMillis());
					}
					else
					{
						if (message.items != null)
						{
							for (int i = 0; i < message.items.length(); i++)
							{
								int id = -1;
								try
								{
									id = message.items.getInt(i);
								}
								catch (JSONException e){}
								if (id != -1)
								{
									AppUtils.markDisplayed(activity, id, Calendar.getInstance().getTimeInMillis());
								}
							}
						}
						
						AppUtils.markRead(activity, message.rowId);
					}
					
					if (XmppManager.getInstance().isNetworkAvailable())
					{
						if (!isGroup)
						{
							XmppManager.getInstance().sendChatMarker(message.user, message.serverId, 1); //reply
						}
						else
						{
							XmppManager.getInstance().sendRoomChatMarker(senderName, message.user, message.serverId);
						}
						message.status = 3;
					}
				}
			}
		}

		public ImageLoadTask(ImageView img, CacheEntry ce)
		{
			imageView = img;
			message = ce;
		}

		/**
		 * Takes one of two sources. If the full image is already stored, only its .thumb file is
		 * read and turned into bytes by a method looked up by name on a class from Loader.
		 * Otherwise, when text holds an http address and a view is waiting, the image is
		 * downloaded and decrypted. Either way bitmap ends at thumbnail size or stays null.
		 */
		private Void loadImage() throws Throwable
		{
			// LOAD IMAGE FROM STORAGE
			File file = AppUtils.getStorageFile(AppUtils.imageType, message.serverId);
			if (file.exists())
			{
				File thumbFile = AppUtils.getStorageFile(AppUtils.imageType, message.serverId + ".thumb");
				// The thumbnail is read whole into an array sized by its file length; a missing
				// file has length 0 and gives an empty array.
				int size = (int) thumbFile.length();
				byte[] bytes = new byte[size];
				try
				{
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(thumbFile));
					buf.read(bytes, 0, bytes.length);
					buf.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				byte[] de;
				// DECRYPT THUMBNAIL
				Object obj = null;
				try
				{
					// The invoked method returns the bytes that are decoded into bitmap, or null,
					// which leaves bitmap null. A failure inside it is rethrown as its cause.
					Class cls = app.chat.Loader.loadClass("x.\u1d69");
					Method meth = cls.getMethod("\u02cb", new Class[]{byte[].class});
					obj = meth.invoke(null, new Object[]{bytes});
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				de = (byte[])obj;
				if (de != null)
				{
					bitmap = BitmapFactory.decodeByteArray(de, 0, de.length);
				}
			}
			else if (message.text.contains("http") && imageView != null)
			{
				// ATTEMPT TO DOWNLOAD
				HttpClient httpclient = new DefaultHttpClient();

				// The entry's text is used as the request address; a failed request is printed and
				// leads to the early return below.
				HttpGet httpget = new HttpGet(message.text);
				HttpResponse response;
				response = null;
				try
				{
					response = httpclient.execute(httpget);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// A download that got no answer (no network, no server) leaves nothing to read
				if (response == null)
					return null;
				byte[] data = null;
				InputStream is = null;
				try
				{
					is = response.getEntity().getContent();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// The body is copied into memory in chunks of at most 16384 bytes, so a
					// 40000-byte body needs at least three reads, for example 16384, 16384 and
					// 7232 bytes.
					final int BUFFER_SIZE = 16384;
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytes;
					while ((bytes = is.read(buffer, 0, BUFFER_SIZE)) != -1)
					{
						outputStream.write(buffer, 0, bytes);
					}
					outputStream.flush();
					data = outputStream.toByteArray();
					response.getStatusLine();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// g is the object returned by a static no-argument method of a class from Loader.
				// The calls on g come in a fixed order: one taking the context, whose result is
				// not used, then one that returns the bytes given to the decryption.
				Object g = null;
				try
				{
					Class cls = app.chat.Loader.loadClass("x.\u144a");
					Method meth = cls.getMethod("\u02ca", new Class[0]);
					g = meth.invoke(null, new Object[0]);
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				
				Context context = PQChat.getContext();
				byte[] msg = null;
				try
				{
					Class cls = app.chat.Loader.loadClass("x.\u144a");
					Method meth = cls.getMethod("\u02ca", new Class[] {Context.class});
					Object obj = meth.invoke(g, new Object[] {context});
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				try
				{
					// With no groupId, bytes from g go with the data to PQChatCrypto.Decrypt. If
					// that gives null, a second loaded object is asked for a boolean, and when
					// hasGroupKey is true the data is tried again with decryptForGroup, using
					// other bytes from g and the current user. Messages with a groupId go straight
					// to decryptForGroup.
					if (message.groupId == null)
					{
						byte[] who;
						try
						{
							Class cls = app.chat.Loader.loadClass("x.\u144a");
							Method meth = cls.getMethod("\u02be", new Class[0]);
							Object o = meth.invoke(g, new Object[0]);
							who = (byte[])o;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
				
						msg = PQChatCrypto.Decrypt(who, data);

						if (msg == null)
						{
							Object obj = null;
							try
							{
								Class cl = app.chat.Loader.loadClass("x.\uff2a");
								Method m = cl.getMethod("\u02ca", new Class[0]);
								obj = m.invoke(null, new Object[0]);
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							boolean hasGroupKey = false;
							try
							{
								Class cl = app.chat.Loader.loadClass("x.\uff2a");
								Method m = cl.getMethod("\u02bb", new Class[0]);
								Object out = m.invoke(obj, new Object[0]);
								hasGroupKey = (Boolean)out;
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							
							if (hasGroupKey)
							{
								try
								{
									Class cls = app.chat.Loader.loadClass("x.\u144a");
									Method meth = cls.getMethod("\u02bc", new Class[0]);
									Object o = meth.invoke(g, new Object[0]);
									who = (byte[])o;
								}
								catch(Throwable e)
								{
									throw e.getCause();
								}
								msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
							}
						}
					}
					else
					{
						byte[] who;
						try
						{
							Class cls = app.chat.Loader.loadClass("x.\u144a");
							Method meth = cls.getMethod("\u02bc", new Class[0]);
							Object o = meth.invoke(g, new Object[0]);
							who = (byte[])o;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
					}
				}
				catch (app.chat.CodecException e)
				{
					// These decryption errors are only printed; msg stays null, so nothing is
					// decoded, saved or deleted.
					e.printStackTrace();
				}
				catch (app.chat.CryptoAuthException e)
				{
					e.printStackTrace();
				}
				catch (app.chat.ReadException e)
				{
					e.printStackTrace();
				}
				data = msg;
				if (data != null)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, options);

					if (bitmap != null)
					{
						// The full image is saved encrypted at the path the stored-file branch
						// checks, so the next load reads from storage and skips the download.
						// success is reassigned by the thumbnail save below, so only that result
						// gates the delete.
						boolean success = AppUtils.saveEncryptedJpeg(file.getAbsolutePath(), bitmap);

						// thumbnail
						float ratio = 0;

						// The larger of the two ratios is used, so the shorter side becomes 300
						// pixels and small images are enlarged. Example: a 1200x800 image gives
						// 0.375 and 0.25, so ratio 0.375 and a 450x300 thumbnail.
						float transposeW = (float) 300 / (float) bitmap.getHeight();
						float transposeH = (float) 300 / (float) bitmap.getWidth();

						if (transposeW < transposeH)
						{
							ratio = transposeH;
						}
						else
						{
							ratio = transposeW;
						}

						// create thumbnail from bitmap
						bitmap = Bitmap.createScaledBitmap(
							bitmap,
							(int) (bitmap.getWidth() * ratio),
							(int) (bitmap.getHeight() * ratio),
							false);
						
						//SAVE THUMBNAIL FILE
						success = AppUtils.saveEncryptedJpeg(file.getAbsolutePath() + ".thumb", bitmap);
						
						// Only a one-to-one message's media is deleted from the store
						if (success && message.groupId == null)
						{
							MediaStoreClient.getInstance().deleteMedia(message.text);
						}
					}
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			// Because T is erased, the cast is not checked at run time, so any Throwable, checked
			// or not, leaves here unchanged; the RuntimeException return type lets callers write
			// throw rethrow(t).
			throw (T) thrown;
		}
	}
	
	/**
	 * Produces the thumbnail for a video entry. It is read from the stored encrypted .thumb file
	 * when the video is stored; otherwise the video is downloaded and decrypted, written to a
	 * temporary file, and a frame taken from it is saved as the encrypted thumbnail.
	 */
	final class VideoThumbTask extends AsyncTask<Object, Object, Object>
	{
		private CacheEntry message;
		private ImageView imageView;
		private Bitmap bitmap;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			try
			{
				return loadVideoThumb();
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// Only the stored-file branch sets bitmap, so after a fresh download the view keeps
			// image_loading and message.image stays null.
			if (imageView != null && bitmap != null)
			{
				message.image = bitmap;
				imageView.setImageBitmap(bitmap);
			}
		}

		public VideoThumbTask(ImageView img, CacheEntry ce)
		{
			imageView = img;
			message = ce;
		}

		private Void loadVideoThumb() throws Throwable
		{
			// LOAD THUMBNAIL FROM STORAGE
			File file = AppUtils.getStorageFile(AppUtils.videoType, message.serverId);
			// Reading the stored thumbnail follows the same steps as ImageLoadTask.loadImage, on
			// the video storage path.
			if (file.exists())
			{
				File thumbFile = AppUtils.getStorageFile(AppUtils.videoType, message.serverId + ".thumb");
				int size = (int) thumbFile.length();
				byte[] bytes = new byte[size];
				try
				{
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(thumbFile));
					buf.read(bytes, 0, bytes.length);
					buf.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				byte[] de;
				// DECRYPT THUMBNAIL
				Object obj = null;
				try
				{
					Class cls = app.chat.Loader.loadClass("x.\u1d69");
					Method meth = cls.getMethod("\u02cb", new Class[]{byte[].class});
					obj = meth.invoke(null, new Object[]{bytes});
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				de = (byte[])obj;
				if (de != null)
				{
					bitmap = BitmapFactory.decodeByteArray(de, 0, de.length);
				}
			}
			else if (message.text.contains("http"))
			{
				// ATTEMPT TO DOWNLOAD
				HttpClient httpclient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(message.text);
				HttpResponse response;
				response = null;
				try
				{
					response = httpclient.execute(httpget);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// A download that got no answer (no network, no server) leaves nothing to read
				if (response == null)
					return null;
				byte[] data = null;
				InputStream is = null;
				try
				{
					is = response.getEntity().getContent();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					final int BUFFER_SIZE = 16384;
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytes;
					while ((bytes = is.read(buffer, 0, BUFFER_SIZE)) != -1)
					{
						outputStream.write(buffer, 0, bytes);
					}
					outputStream.flush();
					data = outputStream.toByteArray();
					response.getStatusLine();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// The steps up to the decrypted bytes match ImageLoadTask.loadImage, except that
				// the activity, not the application context, is passed to g.
				Object g = null;
				try
				{
					Class cls = app.chat.Loader.loadClass("x.\u144a");
					Method meth = cls.getMethod("\u02ca", new Class[0]);
					g = meth.invoke(null, new Object[0]);
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				
				byte[] msg = null;
				try
				{
					Class cls = app.chat.Loader.loadClass("x.\u144a");
					Method meth = cls.getMethod("\u02ca", new Class[] {Context.class});
					Object obj = meth.invoke(g, new Object[] {activity});
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				try
				{
					if (message.groupId == null)
					{
						byte[] who;
						try
						{
							Class cls = app.chat.Loader.loadClass("x.\u144a");
							Method meth = cls.getMethod("\u02be", new Class[0]);
							Object o = meth.invoke(g, new Object[0]);
							who = (byte[])o;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						msg = PQChatCrypto.Decrypt(who, data);

						if (msg == null)
						{
							Object obj = null;
							try
							{
								Class cl = app.chat.Loader.loadClass("x.\uff2a");
								Method m = cl.getMethod("\u02ca", new Class[0]);
								obj = m.invoke(null, new Object[0]);
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							boolean hasGroupKey = false;
							try
							{
								Class cl = app.chat.Loader.loadClass("x.\uff2a");
								Method m = cl.getMethod("\u02bb", new Class[0]);
								Object out = m.invoke(obj, new Object[0]);
								hasGroupKey = (Boolean)out;
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							
							if (hasGroupKey)
							{
								try
								{
									Class cls = app.chat.Loader.loadClass("x.\u144a");
									Method meth = cls.getMethod("\u02bc", new Class[0]);
									Object o = meth.invoke(g, new Object[0]);
									who = (byte[])o;
								}
								catch(Throwable e)
								{
									throw e.getCause();
								}
								msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
							}
						}
					}
					else
					{
						byte[] who;
						try
						{
							Class cls = app.chat.Loader.loadClass("x.\u144a");
							Method meth = cls.getMethod("\u02bc", new Class[0]);
							Object o = meth.invoke(g, new Object[0]);
							who = (byte[])o;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
					}
				}
				catch (app.chat.CodecException e)
				{
					e.printStackTrace();
				}
				catch (app.chat.CryptoAuthException e)
				{
					e.printStackTrace();
				}
				catch (app.chat.ReadException e)
				{
					e.printStackTrace();
				}
				data = msg;
				if (data != null)
				{
					// The thumbnail path is fixed before the temporary video file is made, and
					// uses the same name the stored-file branch reads.
					String filename = AppUtils.getStorageFile(AppUtils.videoType, message.serverId + ".thumb").getAbsolutePath();
					
					//Save video, load frame data
					//SAVE TO FILE CACHE
					Calendar calendar = Calendar.getInstance();
					// The decrypted video goes to a temporary file in video storage named by the
					// current time in milliseconds, because the frame extractor works from a path.
					File temp = AppUtils.getStorageFile(AppUtils.videoType, String.valueOf(calendar.getTimeInMillis()));
					BufferedOutputStream bos = null;
					try
					{
						bos = new BufferedOutputStream(new FileOutputStream(temp));
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
					}
					if (bos != null)
					{
						try
						{
							bos.write(data);
							bos.flush();
							bos.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					// temp exists once its stream was opened, even if the write then failed, so
					// the extraction and move below still run.
					if (temp.exists())
					{
						//GET IMAGE
						Bitmap frame = ThumbnailUtils.createVideoThumbnail(temp.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
					
						file.delete();
						if (frame != null)
						{
							float ratio = 0;
							// Scaled as for images, so the shorter side becomes 300 pixels.
							// Example: a 512x384 frame gives 0.78125 and 0.5859375, so ratio
							// 0.78125 and a 400x300 thumbnail.
							float transposeW = (float) 300 / (float) frame.getHeight();
							float transposeH = (float) 300 / (float) frame.getWidth();
	
							if (transposeW < transposeH)
							{
								ratio = transposeH;
							}
							else
							{
								ratio = transposeW;
							}
							
							//create thumbnail from bitmap
							frame = Bitmap.createScaledBitmap(
								frame,
								(int) (frame.getWidth() * ratio),
								(int) (frame.getHeight() * ratio),
								false);
						
							AppUtils.saveEncryptedJpeg(filename, frame);
						}
						
						// The move runs even when no frame could be extracted. Only the move
						// result gates the delete from the store.
						boolean thumb_success = AppUtils.moveEncryptedFile(message.serverId, temp.getAbsolutePath(), true);

						// Only a one-to-one message's media is deleted from the store
						if (thumb_success && message.groupId == null)
						{
							MediaStoreClient.getInstance().deleteMedia(message.text);
						}
					}
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}

	/**
	 * Downloads, decrypts and saves an audio entry in the background; buildRow starts it only when
	 * the audio file is missing. It holds no view and onPostExecute is empty, so the row does not
	 * change when the file arrives.
	 */
	final class AudioDownloadTask extends AsyncTask<Object, Object, Object>
	{
		private CacheEntry message;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			try
			{
				return download();
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			//AUDIO FILE NOW SAVED IN AUDIO FILES
		}

		public AudioDownloadTask(CacheEntry ce)
		{
			message = ce;
		}

		private Void download() throws Throwable
		{
			// ATTEMPT TO DOWNLOAD
			HttpClient httpclient = new DefaultHttpClient();

			// text is used as the address without a check here; buildRow starts this task only
			// when text contains http.
			HttpGet httpget = new HttpGet(message.text);
			HttpResponse response;
			response = null;
			try
			{
				response = httpclient.execute(httpget);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// A download that got no answer (no network, no server) leaves nothing to read
			if (response == null)
				return null;
			byte[] data = null;
			InputStream is = null;
			try
			{
				is = response.getEntity().getContent();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				final int BUFFER_SIZE = 16384;
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytes;
				while ((bytes = is.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					outputStream.write(buffer, 0, bytes);
				}
				outputStream.flush();
				data = outputStream.toByteArray();
				response.getStatusLine();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The decryption steps match the other tasks, with the activity passed to g.
			Object g = null;
			try
			{
				Class cls = app.chat.Loader.loadClass("x.\u144a");
				Method meth = cls.getMethod("\u02ca", new Class[0]);
				g = meth.invoke(null, new Object[0]);
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			
			byte[] msg = null;
			try
			{
				Class cls = app.chat.Loader.loadClass("x.\u144a");
				Method meth = cls.getMethod("\u02ca", new Class[] {Context.class});
				Object obj = meth.invoke(g, new Object[] {activity});
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			try
			{
				if (message.groupId == null)
				{
					byte[] who;
					try
					{
						Class cls = app.chat.Loader.loadClass("x.\u144a");
						Method meth = cls.getMethod("\u02be", new Class[0]);
						Object o = meth.invoke(g, new Object[0]);
						who = (byte[])o;
					}
					catch(Throwable e)
					{
						throw e.getCause();
					}
					msg = PQChatCrypto.Decrypt(who, data);

					if (msg == null)
					{
						Object obj = null;
						try
						{
							Class cl = app.chat.Loader.loadClass("x.\uff2a");
							Method m = cl.getMethod("\u02ca", new Class[0]);
							obj = m.invoke(null, new Object[0]);
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						boolean hasGroupKey = false;
						try
						{
							Class cl = app.chat.Loader.loadClass("x.\uff2a");
							Method m = cl.getMethod("\u02bb", new Class[0]);
							Object out = m.invoke(obj, new Object[0]);
							hasGroupKey = (Boolean)out;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						
						if (hasGroupKey)
						{
							try
							{
								Class cls = app.chat.Loader.loadClass("x.\u144a");
								Method meth = cls.getMethod("\u02bc", new Class[0]);
								Object o = meth.invoke(g, new Object[0]);
								who = (byte[])o;
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
						}
					}
				}
				else
				{
					byte[] who;
					try
					{
						Class cls = app.chat.Loader.loadClass("x.\u144a");
						Method meth = cls.getMethod("\u02bc", new Class[0]);
						Object o = meth.invoke(g, new Object[0]);
						who = (byte[])o;
					}
					catch(Throwable e)
					{
						throw e.getCause();
					}
					msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
				}
			}
			catch (app.chat.CodecException e)
			{
				e.printStackTrace();
			}
			catch (app.chat.CryptoAuthException e)
			{
				e.printStackTrace();
			}
			catch (app.chat.ReadException e)
			{
				e.printStackTrace();
			}
			data = msg;
			if (data != null)
			{				
				// The decrypted bytes are handed with serverId to saveEncryptedAudio, and its
				// result alone decides whether the media is deleted below.
				boolean saved = AppUtils.saveEncryptedAudio(data, message.serverId);
				
				// Only a one-to-one message's media is deleted from the store
				if (saved && message.groupId == null)
				{
					MediaStoreClient.getInstance().deleteMedia(message.text);
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
	
	/**
	 * Follows the same download, decrypt and save path as AudioDownloadTask, but saves through
	 * saveEncryptedOther. buildRow starts it for mediaType 5 when the othersType file for serverId
	 * is missing.
	 */
	final class AttachmentDownloadTask extends AsyncTask<Object, Object, Object>
	{
		private CacheEntry message;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			try
			{
				return downloadAttachment();
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}

		@Override
		protected final void onPostExecute(Object object)
		{
		}

		public AttachmentDownloadTask(CacheEntry ce)
		{
			message = ce;
		}

		private Void downloadAttachment() throws Throwable
		{
			// ATTEMPT TO DOWNLOAD
			HttpClient httpclient = new DefaultHttpClient();

			// text is taken as the address; as with audio, the http check happens in buildRow
			// before the task starts.
			HttpGet httpget = new HttpGet(message.text);
			HttpResponse response;
			response = null;
			try
			{
				response = httpclient.execute(httpget);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// A download that got no answer (no network, no server) leaves nothing to read
			if (response == null)
				return null;
			byte[] data = null;
			InputStream is = null;
			try
			{
				is = response.getEntity().getContent();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				final int BUFFER_SIZE = 16384;
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytes;
				while ((bytes = is.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					outputStream.write(buffer, 0, bytes);
				}
				outputStream.flush();
				data = outputStream.toByteArray();
				response.getStatusLine();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// g is obtained and used in the same order as in the other tasks, with the activity
			// passed as the context.
			Object g = null;
			try
			{
				Class cls = app.chat.Loader.loadClass("x.\u144a");
				Method meth = cls.getMethod("\u02ca", new Class[0]);
				g = meth.invoke(null, new Object[0]);
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			
			byte[] msg = null;
			try
			{
				Class cls = app.chat.Loader.loadClass("x.\u144a");
				Method meth = cls.getMethod("\u02ca", new Class[] {Context.class});
				Object obj = meth.invoke(g, new Object[] {activity});
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			try
			{
				if (message.groupId == null)
				{
					byte[] who;
					try
					{
						Class cls = app.chat.Loader.loadClass("x.\u144a");
						Method meth = cls.getMethod("\u02be", new Class[0]);
						Object o = meth.invoke(g, new Object[0]);
						who = (byte[])o;
					}
					catch(Throwable e)
					{
						throw e.getCause();
					}
					msg = PQChatCrypto.Decrypt(who, data);

					if (msg == null)
					{
						Object obj = null;
						try
						{
							Class cl = app.chat.Loader.loadClass("x.\uff2a");
							Method m = cl.getMethod("\u02ca", new Class[0]);
							obj = m.invoke(null, new Object[0]);
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						boolean hasGroupKey = false;
						try
						{
							Class cl = app.chat.Loader.loadClass("x.\uff2a");
							Method m = cl.getMethod("\u02bb", new Class[0]);
							Object out = m.invoke(obj, new Object[0]);
							hasGroupKey = (Boolean)out;
						}
						catch(Throwable e)
						{
							throw e.getCause();
						}
						
						if (hasGroupKey)
						{
							try
							{
								Class cls = app.chat.Loader.loadClass("x.\u144a");
								Method meth = cls.getMethod("\u02bc", new Class[0]);
								Object o = meth.invoke(g, new Object[0]);
								who = (byte[])o;
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
						}
					}
				}
				else
				{
					byte[] who;
					try
					{
						Class cls = app.chat.Loader.loadClass("x.\u144a");
						Method meth = cls.getMethod("\u02bc", new Class[0]);
						Object o = meth.invoke(g, new Object[0]);
						who = (byte[])o;
					}
					catch(Throwable e)
					{
						throw e.getCause();
					}
					msg = PQChatCrypto.decryptForGroup(who, XmppManager.getCurrentUser(), data);
				}
			}
			catch (app.chat.CodecException e)
			{
				e.printStackTrace();
			}
			catch (app.chat.CryptoAuthException e)
			{
				e.printStackTrace();
			}
			catch (app.chat.ReadException e)
			{
				e.printStackTrace();
			}
			data = msg;
			if (data != null)
			{				
				// The save result alone decides whether MediaStoreClient is asked to delete the
				// media, and only for messages with no groupId.
				boolean saved = AppUtils.saveEncryptedOther(data, message.serverId);
				
				// Only a one-to-one message's media is deleted from the store
				if (saved && message.groupId == null)
				{
					MediaStoreClient.getInstance().deleteMedia(message.text);
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}

	/**
	 * Wraps one built row and keeps the views that later updates need, content, playIcon and
	 * statusView, along with the list position and row id it was built for.
	 */
	final class MessageFrame extends FrameLayout
	{
		public View content;
		ImageView statusView;
		/**
		 * Row id of the entry; buildRow uses it to replace an older frame for the same message.
		 */
		public int messageId;
		public ImageView playIcon;
		public int position;
		/**
		 * The entry's mediaType, 0 until buildRow sets it.
		 */
		public int contentType = 0;

		public MessageFrame(Activity a)
		{
			super(a);
		}

		/**
		 * Does nothing when the row has no status view. For one-to-one chats it writes status into
		 * the entry at this frame's position, so a rebuilt row shows the same icon, and then sets
		 * the matching icon; for group rows it only hides the view.
		 */
		public final void setStatus(int status)
		{
			if (statusView != null)
			{
				if (!isGroup)
				{
					// position is the index from build time and is read straight into messages, so
					// it has to still match the list; removeMessage clears the stored frames after
					// a removal for this reason.
					CacheEntry conv = messages.get(this.position);
					conv.status = status;
					
					// Same mapping as in buildRow: 0 sending, 1 sent, 2 delivered, 3 seen, 4 green
					// tick; other values leave the current image.
					if (status == 0)
					{
						statusView.setImageResource(R.drawable.mstatus_sending);
					}
					else if (status == 1)
					{
						statusView.setImageResource(R.drawable.mstatus_sent);
					}
					else if (status == 2)
					{
						statusView.setImageResource(R.drawable.mstatus_delivered);
					} 
					else if (status == 3)
					{
						statusView.setImageResource(R.drawable.mstatus_seen);
					}
					else if (status == 4)
					{
						statusView.setImageResource(R.drawable.green_tick);
					}
				}
				else
				{
					statusView.setVisibility(View.GONE);
				}
			}
		}
	}
}
