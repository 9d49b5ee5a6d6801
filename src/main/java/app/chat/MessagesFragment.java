/*
 * Shows the list of conversation threads and removes them on request. onCreateView inflates the
 * layout and binds the kept messages list to a ConversationListAdapter. refresh rebuilds that list
 * through loadMessages, which folds every ConversationProvider row into one UserMessage per user
 * or per group, and, when group rows exist, fills group details from GroupContract. The delete
 * tasks show processingView when they are constructed, then remove database rows and stored media
 * off the main thread. Afterwards they call refresh and hide the view again. DeleteMessagesTask
 * may also start DeleteGroupTask or ExitGroupTask, choosing between them with the groupDBid,
 * isActive and isOwner values that loadGroupDetails set.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.groups.manage.GroupDelete;
import com.vallerio.pqchat.groups.manage.GroupExit;
import com.vallerio.pqchat.messages.UserMessage;

import java.io.File;
import java.util.ArrayList;

public final class MessagesFragment extends BaseFragment
{
	private ConversationListAdapter adapter;
	private View processingView;
	ListView listView;
	ArrayList<UserMessage> messages;
	
	/**
	 * Opens a BuddyPickerDialog on the fragment's context, with a ComposeDialogListener that holds
	 * the same fragment, so choices made in the dialog are handled against this fragment.
	 */
	static void showComposeDialog(MessagesFragment fragment)
	{
		BuddyPickerDialog dialog = new BuddyPickerDialog(fragment.context, false);
		dialog.listener = new ComposeDialogListener(fragment);
		dialog.show();
	}
	
	/**
	 * Sends two GroupDelete packets for the group ID given as the first string parameter: one as
	 * constructed and one with mode set to 1.
	 */
	final class DeleteGroupTask extends AsyncTask
	{
		private MessagesFragment parent;
		
		private DeleteGroupTask()
		{
			parent = MessagesFragment.this;
		}
		
		DeleteGroupTask(byte b)
		{
			this();
		}

		@Override
		protected final Object doInBackground(Object[] params) 
		{
			// params must be a String[] whose first element is the group ID; DeleteMessagesTask
			// passes message.groupid.
			String sid = ((String[])params)[0];
			
			XmppManager.sendPacket(new GroupDelete(sid));
			
			GroupDelete packet = new GroupDelete(sid);
			packet.mode = 1;
			
			XmppManager.sendPacket(packet);
			
			return null;
		}
	}
	
	/**
	 * Runs the same two-packet sequence as DeleteGroupTask, but with GroupExit packets, and is the
	 * one started when the current user is not the group owner.
	 */
	final class ExitGroupTask extends AsyncTask
	{
		private MessagesFragment parent;
		
		private ExitGroupTask()
		{
			parent = MessagesFragment.this;
		}
		
		ExitGroupTask(byte b)
		{
			this();
		}

		@Override
		protected final Object doInBackground(Object[] params) 
		{
			String sid = ((String[])params)[0];
			
			XmppManager.sendPacket(new GroupExit(sid));
			
			GroupExit packet = new GroupExit(sid);
			packet.mode = 1;
			
			XmppManager.sendPacket(packet);
			
			return null;
		}
	}
	
	/**
	 * Deletes every conversation row of one group thread, together with its delivery rows and
	 * stored media, and removes the group itself when the first Integer parameter is 1.
	 */
	final class DeleteMessagesTask extends AsyncTask
	{
		private MessagesFragment parent;
		private UserMessage message;
		
		@Override
		protected final Object doInBackground(Object[] params) 
		{
			// params must be an Integer[]; args[0] == 1 turns on group removal after the message
			// rows are gone.
			Integer []args = (Integer[])params;
			
			ArrayList<CacheEntry> files = new ArrayList<CacheEntry>();
			
			// CacheEntry is only a holder here: rowId keeps _id, timeId keeps _time_id, serverId keeps
			// _server_id and mediaType keeps _media.
			String []columns = new String [] { "_id", 
					"_time_id", "_server_id",
					"_media", "_group_pqid"
			};

			String selection = "(_group_pqid = ?)";
			String []selectionArgs = new String [] { String.valueOf(message.groupid) };
			
			/* delete all messages first, one at a time */
			Cursor cursor = parent.context.getContentResolver().query(ConversationProvider.CONTENT_URI, 
					columns, selection, selectionArgs, null);

			// Rows are first copied into CacheEntry holders and the cursor is closed before any
			// delete, so no deletion runs while the query cursor is still open.
			if (cursor.getCount() > 0)
			{
				cursor.getCount();
				
				cursor.moveToFirst();
	
				while (!cursor.isAfterLast()) 
				{
					CacheEntry entry = new CacheEntry("", -1, (byte) 0);
					
					entry.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					entry.timeId = cursor.getInt(cursor.getColumnIndex("_time_id"));
					entry.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
					entry.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
					
					files.add(entry);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
			
			// For each row, deletes the conversation row by _id, then the delivery row by
			// _time_id, then the media file and its .thumb sibling. For example, _server_id abc
			// with _media 1 erases getStorageFile(1, "abc") and getStorageFile(1, "abc.thumb").
			for (int i = 0; i < files.size(); i++)
			{
				CacheEntry entry = files.get(i);
				
				Uri row = Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId);
			
				parent.context.getContentResolver().delete(row, null, null);
				
				row = Uri.parse(DeliveryContract.CONTENT_URI + "/" + entry.timeId);
				
				parent.context.getContentResolver().delete(row, null, null);
				
				File imageFile = AppUtils.getStorageFile(entry.mediaType, entry.serverId);
				
				AppUtils.eraseFile(imageFile);
				
				/* always check both */
				imageFile = AppUtils.getStorageFile(entry.mediaType, entry.serverId + ".thumb");

				AppUtils.eraseFile(imageFile);
			}
			
			files.clear();
			
			/* then, delete group DB entry */
			if (args[0] == 1)
			{	
				// groupDBid is the GroupContract _id filled in by loadGroupDetails; a value of -1
				// skips both the server call and the local group delete.
				if (message.groupDBid != -1)
				{
					/* leave active group */
					if (message.isActive)
					{
						/* delete group on server */
						if (message.isOwner)
						{
							// The server task is started and not awaited, so the local group row
							// below is deleted whether or not the packets have gone out.
							new DeleteGroupTask().execute(new String[]{ message.groupid });
						}
						/* exit group */
						else
						{
							new ExitGroupTask().execute(new String[]{ message.groupid });
						}
					}
					
					// The group row is removed by its local _id whether the group was active or
					// not.
					Uri row = Uri.parse(GroupContract.CONTENT_URI + "/" + message.groupDBid);
					
					parent.context.getContentResolver().delete(row, null, null);
				}
			}
			
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			// Reloads the thread list from the provider so the deleted thread disappears, then
			// hides the indicator that the constructor showed.
			parent.refresh(parent.context);
			
			parent.processingView.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Must be constructed on the main thread because it makes processingView visible;
		 * onPostExecute hides it again.
		 */
		public DeleteMessagesTask(UserMessage param)
		{
			parent = MessagesFragment.this;
			message = param;
			parent.processingView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Deletes every conversation row whose _user equals message.login, with its delivery row and
	 * media files. Unlike DeleteMessagesTask, it never touches GroupContract or the server. The
	 * selection is on _user alone, so group rows sent by that user match as well.
	 */
	final class DeleteUserMessagesTask extends AsyncTask
	{
		private MessagesFragment parent;
		private UserMessage message;
		
		@Override
		protected final Object doInBackground(Object[] params) 
		{
			ArrayList<CacheEntry> files = new ArrayList<CacheEntry>();
			
			String []columns = new String [] { "_id", 
					"_time_id", "_server_id",
					"_media", "_user"
			};

			String selection = "(_user = ?)";
			String []selectionArgs = new String [] { String.valueOf(message.login) };
			
			/* delete all messages first, one at a time */
			Cursor cursor = parent.context.getContentResolver().query(ConversationProvider.CONTENT_URI, 
					columns, selection, selectionArgs, null);

			if (cursor.getCount() > 0)
			{
				cursor.getCount();
				
				cursor.moveToFirst();
	
				while (!cursor.isAfterLast()) 
				{
					CacheEntry entry = new CacheEntry("", -1, (byte) 0);
					
					entry.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					entry.timeId = cursor.getInt(cursor.getColumnIndex("_time_id"));
					entry.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
					entry.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
					
					files.add(entry);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
			
			for (int i = 0; i < files.size(); i++)
			{
				CacheEntry entry = files.get(i);
				
				Uri row = Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId);
			
				parent.context.getContentResolver().delete(row, null, null);
				
				row = Uri.parse(DeliveryContract.CONTENT_URI + "/" + entry.timeId);
				
				parent.context.getContentResolver().delete(row, null, null);
				
				File imageFile = AppUtils.getStorageFile(entry.mediaType, entry.serverId);
				
				AppUtils.eraseFile(imageFile);
				
				/* always check both */
				imageFile = AppUtils.getStorageFile(entry.mediaType, entry.serverId + ".thumb");

				AppUtils.eraseFile(imageFile);
			}
			
			files.clear();
			
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			parent.refresh(parent.context);
			
			parent.processingView.setVisibility(View.INVISIBLE);
		}
		
		public DeleteUserMessagesTask(UserMessage param)
		{
			parent = MessagesFragment.this;
			message = param;
			parent.processingView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * messages is kept across view recreation, so only the first call creates an empty list, while
	 * the adapter is rebuilt for each new ListView.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) 
	{
		View view = inflater.inflate(R.layout.messages, container, false);
		
		if (messages == null)
		{
			messages = new ArrayList<UserMessage>();
		}
		
		ImageView composeButton = (ImageView)view.findViewById(R.id.edit);

		composeButton.setOnClickListener(new ComposeClickListener(this));

		// processingView starts hidden and is toggled by the delete tasks.
		processingView = view.findViewById(R.id.processing);
		processingView.setVisibility(View.INVISIBLE);
					
		listView = (ListView)view.findViewById(R.id.list);
		
		if (messages != null)
		{
			// setupAdapter uses the fragment's context field, not a parameter of this method.
			setupAdapter(context);
		}
		
		return view;
    }
	
	/**
	 * A null context does nothing. messages must already be non-null, as onCreateView makes it,
	 * because it is cleared first.
	 */
	public final void refresh(Context context)
	{
		if (context != null)
		{
			messages.clear();
			
			messages = null;
			
			adapter = null;
			
			// loadMessages assigns a new list. Since adapter was just set to null, a non-null list
			// with an existing ListView always gets a fresh adapter from setupAdapter.
			loadMessages(context);
	
			// Before onCreateView has run, listView is null, so the data reloads but nothing is
			// bound.
			if (listView != null && messages != null)
			{
				if (adapter == null)
				{
					setupAdapter(context);
				}
				else
				{
					adapter.messages = messages;
				}
			}
		}
	}
	
	private void setupAdapter(Context context) 
	{
		adapter = new ConversationListAdapter(context, messages, new ConversationRowListener(this, context));

		listView.setAdapter(adapter);
	}
	
	private void loadMessages(Context context) 
	{
		String []columns = new String [] { "_id", 
				"_user", 
				"_type",
				"_time", "_status",
				"_expiry", "_body",
				"_media", "_group_pqid"
		};
		
		messages = new ArrayList<UserMessage>();
		
		// With no selection or sort order, every conversation row is read in the provider's
		// default order, and later rows overwrite the fields a thread shows.
		Cursor cursor = context.getContentResolver().query(ConversationProvider.CONTENT_URI, 
				columns, null, null, null);

		boolean groupsFound = false;
		
		if (cursor.getCount() > 0)
		{			
			cursor.moveToFirst();

			// loop through messages
			while (!cursor.isAfterLast()) 
			{
				String user = cursor.getString(cursor.getColumnIndex("_user"));			
				String name = "";
				
				Bitmap avatar = null;
				
				int found = -1;

				/* group messages are in a multi-thread conversation according to 
				 * group ID but single user conversation are just according to user
				 * as an individual user can only have one conversation with another 
				 * user */
				String groupid = cursor.getString(cursor.getColumnIndex("_group_pqid"));
				
				// check if we have a conversation with this user already
				for (int i = 0; i < messages.size(); i++)
				{
					/* these are group messages */
					if (groupid != null)
					{
						// A group row joins an existing thread only by group ID, compared ignoring
						// case, and the search stops at the first match.
						if (messages.get(i).groupid != null)
						{
							if (groupid.compareToIgnoreCase(messages.get(i).groupid) == 0)
							{
								found = i;
								
								break;
							}
						}
					}
					/* these are single user messages */
					else if (user.compareToIgnoreCase(messages.get(i).login) == 0)
					{
						/* make sure this is not a group conversation */
						if (messages.get(i).groupid == null)
						{
							// A single-user row joins only a thread that has no group ID. The loop
							// has no break, so the last matching index wins.
							found = i;
						}
					}
				}
				
				/* is this a group message */
				if (groupid == null)
				{				
					// Contact name and avatar are looked up only for non-group rows. pendingText,
					// when set, replaces the nickname, and a later matching contact overrides an
					// earlier one. Group threads keep an empty name until loadGroupDetails sets
					// the subject.
					ArrayList<Contact> contacts = ContactLookup.getContacts();
								
					if (contacts != null)
					{
						for (int i = 0; i < contacts.size(); i++)
						{
							String temp;
	
							if ((temp = contacts.get(i).username) != null)
							{
								if (user.compareToIgnoreCase(temp) == 0)
								{
									name = contacts.get(i).nickname;
									
									if (contacts.get(i).pendingText != null)
									{
										name = contacts.get(i).pendingText;
									}
									
									/* set avatar image if available */
									if (contacts.get(i).avatar != null)
									{
										// The contact avatar is masked with R.drawable.mask, using
										// the application context from PQChat.
										Context context2 = PQChat.getContext();
										
										avatar = GroupAvatarBuilder.maskBitmap(context2, contacts.get(i).avatar, 
												BitmapFactory.decodeResource(context2.getResources(), R.drawable.mask), 
												new Point(0, 0));
									}
								}
							}
						}
					}
				}
				else
				{
					groupsFound = true;
				}
							
				// this is a new conversation
				if (found == -1)
				{
					// Rows (alice), (bob), (ALICE), (carol, g1) and (dave, G1) give three threads.
					// The alice thread is updated by the third row, bob stands alone, and g1 is
					// created from carol's row and updated by dave's. Name and avatar are used
					// only when a thread is created.
					UserMessage message = new UserMessage(name, user, avatar, 
							cursor.getString(cursor.getColumnIndex("_body")),
							cursor.getLong(cursor.getColumnIndex("_time")));
					
					message.expire = cursor.getLong(cursor.getColumnIndex("_expiry"));
					message.media = cursor.getInt(cursor.getColumnIndex("_media"));

					// set message status
					message.status = cursor.getInt(cursor.getColumnIndex("_status"));
					message.type = cursor.getInt(cursor.getColumnIndex("_type"));
					
					message.groupid = groupid;
					
					messages.add(message);
				}
				// we already have a message thread with this user
				// we just need to update it
				else
				{
					// Body, time, status, type, media and expiry are copied from the current row,
					// so after the loop each thread holds its last row's values, while login, name
					// and avatar stay from the first row.
					messages.get(found).expire = cursor.getLong(cursor.getColumnIndex("_expiry"));
					messages.get(found).type = cursor.getInt(cursor.getColumnIndex("_type"));
					messages.get(found).media = cursor.getInt(cursor.getColumnIndex("_media"));
					messages.get(found).last = cursor.getString(cursor.getColumnIndex("_body"));
					messages.get(found).time = cursor.getLong(cursor.getColumnIndex("_time"));
					
				    // set message status
					messages.get(found).status = cursor.getInt(cursor.getColumnIndex("_status"));
				}

				cursor.moveToNext();
			}
		}
		
		cursor.close();

		for (int i = 0; i < messages.size(); i++)
		{
			// decryptMessage runs once per thread, after all rows are folded, rather than once per
			// row.
			messages.get(i).decryptMessage();
			
			messages.get(i);
		}
		
		if (groupsFound)
		{
			// Group details are read only when at least one group row was seen.
			loadGroupDetails(context);
		}
		
		// The list returned by sortMessages replaces messages, and its ordering is set there.
		messages = AppUtils.sortMessages(messages);
	}
	
	/**
	 * Fills each group thread from its GroupContract row: local _id, active flag, owner flag,
	 * image, and subject as the name. Threads are matched to _pqid with a case-sensitive compare.
	 */
	private void loadGroupDetails(Context context)
	{
		String []columns = new String [] {  "_id",
				"_pqid", 
				"_image",
				"_is_active",
				"_owner",
				"_subject"
		};
		
		Cursor cursor = context.getContentResolver().query(GroupContract.CONTENT_URI, columns, 
				null, null, null);
		
		if (cursor.getCount() > 0)
		{			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) 
			{
				for (int i = 0; i < messages.size(); i++)
				{
					/* group message */
					if (messages.get(i).groupid != null)
					{
						if (messages.get(i).groupid.compareTo(cursor.getString(cursor.getColumnIndex("_pqid"))) == 0)
						{
							/* get and set image */
							GroupInfo info = new GroupInfo("");
							
							String image = cursor.getString(cursor.getColumnIndex("_image"));
							
							info.loadImage(image, null);
							
							// Any non-zero _is_active leaves the active value from the GroupInfo
							// constructor.
							if (cursor.getInt(cursor.getColumnIndex("_is_active")) == 0)
							{
								info.active = false;
							}
							
							/* determine if the user is the owner */
							String admin = cursor.getString(cursor.getColumnIndex("_owner"));
							
							// isOwner is only ever set to true here; each load builds fresh thread
							// objects.
							if (XmppManager.getCurrentUser().compareToIgnoreCase(admin) == 0)
							{
								messages.get(i).isOwner = true;
							}
							
							// The groupDBid, isActive and isOwner set here decide what
							// DeleteMessagesTask does with the group.
							messages.get(i).groupDBid = cursor.getInt(cursor.getColumnIndex("_id"));
							messages.get(i).isActive = info.active;
							messages.get(i).image = info.photo;
							messages.get(i).name = cursor.getString(cursor.getColumnIndex("_subject"));
						}
					}
				}
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
	}
}
