package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

// The one-to-one chat's forward picker: the selected message goes to the chosen buddy, or a copy to the locker.
public final class ChatForwardListener implements BuddyPickerDialog.LoginCallback
{
	// ---------------------------- Copy the selected message into a new one.
	@Override
	public final void onActionPerformed()
	{
		// The entry is read at selectedIndex, so the selection must still point at the message
		// that was chosen when the dialog opened.
		CacheEntry entry = activity.messages.get(activity.selectedIndex);
		// With no entry at selectedIndex, nothing is copied or inserted.
		if(entry != null)
		{
			// The id is the prefix, then the current time in hex, then a random code. For example,
			// a time of 255 ms adds "ff". The random code keeps copies made in the same
			// millisecond apart.
			String fileId = PQChat.getInstance().getPrefix();
			// Note: Timestamped in milliseconds.
			fileId += Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode();
			// We lowercase the filename.
			fileId = fileId.toLowerCase(Locale.getDefault());
			// A mediaType of zero or less means a text-only message, so there is no file to copy and
			// only the text is reinserted.
			if(entry.mediaType > 0)
			{
				AppUtils.copyFile(entry.serverId, entry.mediaType, fileId);
				// Thumbnails are copied only for media types above 1 other than 5; for the remaining
				// media types no ".thumb" file is expected beside the original.
				if(entry.mediaType > 1 && entry.mediaType != 5)
				{
					// Copy the thumbnail as well.
					AppUtils.copyFile(entry.serverId + ".thumb", entry.mediaType, fileId + ".thumb");
				}
			}
			// Create the new message.
			AppUtils.insertMediaMessage(activity, entry.text, entry.mediaType, fileId);
		}
	}
	// ----------------------------

	private ConversationActivity activity;

	/**
	 * This constructor leaves activity null, and both callbacks read it. Only the constructor that
	 * takes a ConversationActivity gives a usable listener.
	 */
	public ChatForwardListener()
	{
	    // The default constructor.
	}

	ChatForwardListener(ConversationActivity target)
	{
		activity = target;
	}

	@Override
	public final void onItemSelected(String login)
	{
		String username = "";
		if(activity.contact != null)
		{
			username = activity.contact.username;
		}
		// An empty username never matches a real login, so with no contact every selection takes
		// the new-activity branch.
		if(login.compareToIgnoreCase(username) == 0)
		{
			// The selected contact is the current conversation partner, resend here.
			activity.pendingMessage = new CacheEntry(activity.messages.get(activity.selectedIndex).text, 1, (byte) 0);
			// The mediaType and serverId are copied over so that the resent message points at the same
			// media file as the original.
			activity.pendingMessage.serverId = activity.messages.get(activity.selectedIndex).serverId;
			// The copy reuses the original's media by mediaType and serverId. No new file is made
			// for a resend to the same buddy.
			activity.pendingMessage.mediaType = activity.messages.get(activity.selectedIndex).mediaType;
			activity.pendingMessage.timestamp = Calendar.getInstance().getTimeInMillis();
			// An expiry of -1 together with a status of 1 marks this copy as a fresh
			// send and not as a stored message.
			activity.pendingMessage.expiry = -1L;
			activity.pendingMessage.user = activity.contact.username;
			activity.pendingMessage.status = 1;
			// Resend the message.
			activity.sendPendingMessage();
		}
		else
		{
			// It's a different buddy, create a new activity with the login name of the selected contact.
			Intent i = new Intent(activity, ConversationActivity.class);
			// login is passed on exactly as selected. The case-insensitive match above does not
			// change it.
			i.putExtra("login", login);
			// The d4, d5 and d6 extras carry text, mediaType and serverId; the new activity reads them
			// under these same keys, so renaming them breaks forwarding.
			i.putExtra("d4", activity.messages.get(activity.selectedIndex).text);
			i.putExtra("d5", activity.messages.get(activity.selectedIndex).mediaType);
			i.putExtra("d6", activity.messages.get(activity.selectedIndex).serverId);
			// This activity is finished before the new one starts, so only one conversation screen
			// stays on the stack.
			activity.finish();
			// finish() only schedules the close, so the finishing activity can still start the new
			// one.
			activity.startActivity(i);
		}
	}

}
