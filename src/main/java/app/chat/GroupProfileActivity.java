package app.chat;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.conversation.PQMessage;
import com.vallerio.pqchat.groups.manage.GroupDelete;
import com.vallerio.pqchat.groups.manage.GroupExit;
import com.vallerio.pqchat.groups.manage.GroupInvitation;
import com.vallerio.pqchat.groups.manage.GroupMemberRemove;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a group's subject, photo and members. The owner can edit these, other members can only
 * view them, leave or delete the group.
 */
public class GroupProfileActivity extends SecureActivity {

	// ---------------------------- View button click
	/**
	 * Called when one of the buttons are clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;

		case R.id.done:
			// Show the progress while saving.
			progressView.setVisibility(View.VISIBLE);
			// Spawn the task to do the saving operation.
			new SaveGroupTask().execute();
			break;

		case R.id.add_member:
			// Shows the add buddy dialog.
			GroupSelectDialog picker = new GroupSelectDialog(this);
			picker.callback = new AddMemberListener(this);
			picker.show();
			break;

		case R.id.delete:
			// Ask for confirmation before deleting the group.
			DeleteMessageDialog deleteDialog = new DeleteMessageDialog(this, 1);
			deleteDialog.listener = new DeleteGroupListener(this);
			deleteDialog.show();

			break;

		case R.id.exit:
			// Ask for confirmation before leaving the group.
			DeleteMessageDialog exitDialog = new DeleteMessageDialog(this, 0);
			exitDialog.listener = new ExitGroupListener(this);
			exitDialog.show();

			break;
		}
	}

	// ----------------------------

	// ---------------------------- Load the group.
	/**
	 * Loads the group and its members from the database.
	 * 
	 * @param login
	 *            The login name of the group.
	 */
	private void loadGroup(String login) {

		// Construct the query.
		String[] projection = { "_id", "_pqid", "_last_update", "_members",
				"_owner", "_image", "_subject" };
		// Generate the where string for the group login.
		String where = "(_pqid = ?)";
		// The query result is assumed to be non-null; a missing provider would fail at getCount.
		Cursor cursor = null;
		cursor = getContentResolver().query(GroupContract.CONTENT_URI,
				projection, where, new String[] { login }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			// Setup the group object
			group = new GroupInfo(cursor.getString(cursor
					.getColumnIndex("_pqid")));
			group.loadImage(cursor.getString(cursor
					.getColumnIndex("_image")), photo);
			group.subject = cursor.getString(cursor
					.getColumnIndex("_subject"));
			group.rowId = cursor.getInt(cursor
					.getColumnIndex("_id"));

			// Update the groupName TextView
			if (isOwner) {
				groupName.setText(group.subject);
			} else {
				((TextView) findViewById(R.id.group_name)).setText(group.subject);
			}

			// Put all group members with their photos in ArrayList
			JSONArray membersArray = null;
			try {
				membersArray = new JSONArray(
						cursor.getString(cursor
								.getColumnIndex("_members")));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Members are loaded only when the stored JSON parses. Malformed JSON leaves the list
			// empty and skips the owner entry as well.
			if (membersArray != null) {

				// get owner from sqlite
				owner = cursor.getString(cursor
						.getColumnIndex("_owner"));

				// If the current user is the owner, add them to the members list.
				if (owner.compareToIgnoreCase(XmppManager.getCurrentUser()) == 0) {

					GroupMember me = new GroupMember(
							XmppManager.getCurrentUser());
					// we need to change the name of member
					me.displayName = getResources()
							.getString(R.string.you);
					PhotoLoadTask photoTask = new PhotoLoadTask(me);
					photoTask.execute();
					members.add(me);
				}

				for (int i = 0; i < membersArray.length(); i++) {
					String member = null;
					GroupMember newMember = null;
					Contact contact = null;
					try {
						member = membersArray.getString(i);
						contact = ContactLookup.getContact(member);
						newMember = new GroupMember(member);
						// The member is the current user.
						if (member.compareToIgnoreCase(XmppManager
								.getCurrentUser()) == 0) {

							// Load the user's own profile photo.
							PhotoLoadTask photoTask = new PhotoLoadTask(
									newMember);
							photoTask.execute();

						} else {
							if (contact != null) {
								// The member is in the contact list, so we
								// already have the photo.
								newMember.avatar = contact.avatar;
							} else {
								// The member is not in the contact list, so
								// its information is fetched first.
								if (inviteInfo != null)
									inviteInfo.setVisibility(View.VISIBLE);

								// Unknown members are not added here. MemberInfoTask appends them
								// later, so they end up after the known members in the list.
								MemberInfoTask memberTask = new MemberInfoTask();

								memberTask.execute(member);

								newMember = null;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (newMember != null) {
						if (newMember.jid
								.compareToIgnoreCase(XmppManager
										.getCurrentUser()) == 0) {
							newMember.displayName = getResources()
									.getString(R.string.you);
						} else {
							// we need to change the name of member
							if (contact != null)
								newMember.displayName = contact.nickname;
						}

						members.add(newMember);
					}
				}
			}
		}
		cursor.close();

	}

	// ----------------------------

	// ---------------------------- Computes the required height for the
	// members'
	// list view.
	/**
	 * The height of the list view depends on the number of members: one
	 * height for one member, a greater one for two and the greatest for more
	 * than two.
	 */
	final void updateListHeight() {

		// Check the number of members.
		int height;
		// The heights follow 66 dp per row: 66, 132 and 198. More than three members scroll inside
		// a 198 dp list. An empty list also gets 198.
		if (members.size() == 1) {
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					66, getResources().getDisplayMetrics());
		} else if (members.size() == 2) {
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					132, getResources().getDisplayMetrics());
		} else {
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					198, getResources().getDisplayMetrics());
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) membersList
				.getLayoutParams();
		params.height = height;
		membersList.setLayoutParams(params);
	}

	/**
	 * Adds the member at the position, who is not a buddy yet, as a buddy; the group photo is then
	 * composed again (SaveGroupPhotoTask).
	 */
	final void addMemberAsBuddy(int position) {
		if (position >= 0 && position < members.size() && members.get(position).jid != null) {
			members.get(position).added = true;
			new SaveGroupPhotoTask().execute(new String[] { members.get(position).jid });
		}
	}
	// ----------------------------

	// ---------------------------- Initializes the components.
	/**
	 * Invoked once when the activity is launched.
	 * 
	 * @param savedInstanceState
	 *            The previous saved state information.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve the intent extras.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			// Group PQID login used to retrieve the group.
			login = bundle.getString("login", null);
			// isOwner is value with FALSE if user is not owner.
			isOwner = bundle.getBoolean("isOwner", false);

			// A single space is the fallback so that the string compared as owner is never null
			// when the extra is absent.
			owner = bundle.getString("Owner", " ");
			// Retrieve notification id
			int notificationId = bundle.getInt("id", -1);
			// Check if notificationId exists
			if (notificationId != -1) {

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Opening the screen from a notification clears that notification.
				notificationManager.cancel(notificationId);

			}

		}

		// Set the content view of the group profile.
		if (isOwner) {
			setContentView(R.layout.group_profle_owner);
		} else {
			setContentView(R.layout.group_profle);
		}

		// Preparing the needed lists.
		members = new ArrayList<GroupMember>();
		removedMembers = new ArrayList<GroupMember>();

		// Retrieve the group name.
		if (isOwner) {
			// The editable name field exists only in the owner layout, so groupName stays null for
			// other members.
			groupName = (EditText) findViewById(R.id.group_name);

		}

		loadingView = findViewById(R.id.profile_loading);
		loadingView.setVisibility(View.INVISIBLE);

		// Retrieve the progress view.
		progressView = findViewById(R.id.progress);
		progressView.setVisibility(View.INVISIBLE);

		// Retrieve the group photo.
		photo = (ImageView) findViewById(R.id.photo);

		// Retrieve the list of members.
		membersList = (ListView) findViewById(R.id.members_list);
		// Set the members list adapter to the ListView instance.
		if (isOwner) {
			membersAdapter = new GroupMemberAdapter(members,
					new OwnerActions(this), owner);

		} else {
			// inviteInfo exists only in the member layout and stays null for the owner, whose
			// screen has no hint to show for an unknown member.
			inviteInfo = findViewById(R.id.invite_info);
			inviteInfo.setVisibility(View.INVISIBLE);
			membersAdapter = new GroupMemberAdapter(members,
					new MemberActions(this), null);
		}
		membersList.setAdapter(membersAdapter);

		if (login != null) {

			loadGroup(login);

		} else {
			// Without a login there is nothing to show. Even so, updateListHeight below still runs
			// once before the activity closes.
			finish();
		}

		// Updates the height of the list.
		updateListHeight();

	}

	// ----------------------------

	private boolean isOwner = false;
	private String owner = "";
	// ----------------------------

	// ---------------------------- Data models. Data objects.

	/** The group photo view. */
	ImageView photo;
	/** The group subject editor. */
	private EditText groupName;
	/** The group login from the intent extras. */
	private String login;
	/** The list view with group members. */
	private ListView membersList;
	/** Loading panel */
	private View loadingView;
	/** Progress view for saving all changes. */
	private View progressView;
	/** The adapter for list of members. */
	GroupMemberAdapter membersAdapter;
	/** The list of group members. */
	ArrayList<GroupMember> members;
	/** The list of removed members. */
	ArrayList<GroupMember> removedMembers;
	/** Static information about the group. */
	GroupInfo group;

	/** Hint shown for members that are not in the contact list. */
	private View inviteInfo;
	// ----------------------------

	// ---------------------------- Internal execution branches.

	// ---------------------------- Load user photo.
	/**
	 * This task retrieves the user's profile photo from storage and applies it
	 * to the member.
	 * 
	 */
	final class PhotoLoadTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		/**
		 * The default constructor.
		 */
		public PhotoLoadTask(GroupMember member) {
			activity = GroupProfileActivity.this;
			this.member = member;
		}

		private GroupMember member;

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			loadPhoto();

			return null;

		}

		/**
		 * When background execution is ended.
		 * 
		 * @param result
		 *            The result returned by the background execution.
		 */
		@Override
		public final void onPostExecute(Object result) {
			// Load user loaded data
			activity.membersAdapter.members = activity.members;

			// Reloads the data.
			activity.membersAdapter.notifyDataSetChanged();

		}

		// ----------------------------

		// ---------------------------- Load photo helper.
		/**
		 * Reads and decrypts the stored profile photo into the member's avatar.
		 * 
		 * @return Always null.
		 */
		private Void loadPhoto() {
			File location = new File(activity.getFilesDir() + "/profile_photo.png");
			if (location.exists()) {
				// The whole file is read into one buffer sized by its length, so the photo must be
				// smaller than 2 GB.
				byte[] bytes = new byte[(int) location.length()];
				BufferedInputStream inputStream = null;
				try {
					inputStream = new BufferedInputStream(
							new FileInputStream(location));
					inputStream.read(bytes, 0, bytes.length);
					inputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				x.ᑊ keyStore = x.ᑊ.ˊ();
				keyStore.ˊ(activity);
				byte[] photo = null;
				try {
					byte[] key = keyStore.ʾ();
					// The stored photo is encrypted with the key from the key store. Any read, codec
					// or authentication failure leaves photo null and the avatar unchanged.
					photo = PQChatCrypto.Decrypt(key, bytes);
				} catch (ReadException e) {
					e.printStackTrace();
				} catch (CodecException e) {
					e.printStackTrace();
				} catch (CryptoAuthException e) {
					e.printStackTrace();
				}
				if (photo != null) {
					// This is the user photo.
					member.avatar = BitmapFactory.decodeByteArray(photo, 0,
							photo.length);
				}
			}
			// Done.
			return null;
		}

	}

	// ----------------------------

	// ---------------------------- Save the new changes.
	/**
	 * Saves any change in the group profile to model and database.
	 * 
	 */
	final class SaveGroupTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		/**
		 * The default constructor.
		 */
		private SaveGroupTask() {
			activity = GroupProfileActivity.this;
		}

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Save all changes.
			saveChanges();
			// Done.
			return null;
		}

		/**
		 * When background execution is ended.
		 * 
		 * @param result
		 *            The result returned by the background execution.
		 */
		@Override
		public final void onPostExecute(Object result) {
			// Return an OK result to the calling activity.
			Intent intent = new Intent();
			activity.setResult(RESULT_OK, intent);
			// Ends this activity.
			activity.finish();
		}

		/**
		 * Saves any pending change.
		 * 
		 * @return Always null.
		 */
		private Void saveChanges() {
			// ---------------------------- Group subject.
			// Retrieve the last set subject for the group.
			String subject = activity.group.subject;
			boolean dirty = false;
			// Compare with the one typed in the edit text.
			String typed = activity.groupName.getText().toString();
			// Subjects of zero or one character are ignored, so the group keeps its old subject in
			// those cases.
			if (typed != null && typed.length() > 1) {
				if (typed.compareTo(subject) != 0) {
					dirty = true;
					// Make a note to perform the update.
					subject = typed;
					// Make sure we update the model.
					activity.group.subject = subject;
				}
			}
			// Encrypt the subject and encode it with base64.
			String base64 = Base64.encodeToString(PQChatCrypto.SaltedEncrypt(
					PQChatCrypto.SecureKey(), subject.getBytes()), Base64.NO_WRAP);
			// Check to see if there are changes.
			if (dirty) {
				// Construct the update message.
				String roomJid = activity.group.roomJid;
				// The room address is the group id at the conference domain.
				roomJid += "@" + PQChatStorage.Singleton().ᐨ();
				// Send the update message.
				Message message = new PQMessage(roomJid, Message.Type.groupchat);
				message.setSubject(base64);
				XmppManager.sendPacket(message);
			}
			// ----------------------------
			// ---------------------------- Save any invitation.
			// Check what was changed in the list of participants. We need to
			// send the proper messages.
			for (int i = 0; i < activity.members.size(); i++) {
				// Only members flagged as invited, with a jid and in a group with a room, get the
				// invitation messages.
				if (activity.members.get(i).invite
						&& activity.members.get(i).jid != null
						&& activity.group.roomJid != null) {
					// This is a new pending invitation.
					String member = activity.members.get(i).jid;
					// Send all the invitation messages now.
					sendMessages(member, base64);
				}
			}
			// ----------------------------
			// ---------------------------- Save any removal.
			for (int i = 0; i < activity.removedMembers.size(); i++) {
				String member = activity.removedMembers.get(i).jid;
				// Each removal is sent twice, first with the default mode and then with mode 1.
				XmppManager.sendPacket(new GroupMemberRemove(
						activity.group.roomJid, member));
				GroupMemberRemove remove = new GroupMemberRemove(
						activity.group.roomJid, member);
				remove.mode = 1;
				XmppManager.sendPacket(remove);
			}
			// ----------------------------
			saveGroupPhoto();
			// Convert the members into a JSONArray.
			JSONArray array = new JSONArray();
			// The loop starts at 1 to skip the owner that loadGroup put at index 0. That is only
			// correct when the current user is the owner.
			for (int i = 1; i < activity.members.size(); i++) {
				array.put(activity.members.get(i).jid);
			}
			ContentValues values = new ContentValues();
			values.put("_members", array.toString());
			values.put("_subject", subject);
			// Perform database update.
			if (activity.group.rowId != -1) {
				Uri updateRow = Uri.parse(GroupContract.CONTENT_URI + "/"
						+ activity.group.rowId);
				activity.getContentResolver().update(updateRow, values, null,
						null);
			}
			// Done.
			return null;
		}

		/**
		 * These dispatch messages to the newly invited members of the group.
		 * 
		 * @param newJid
		 *            The new jid of the group participant.
		 * @param subject
		 *            The encoded group subject.
		 */
		private void sendMessages(String newJid, String subject) {
			// Dispatch the invitation.
			XmppManager.sendPacket(new GroupInvitation(activity.group.roomJid,
					newJid));
			// Dispatch the membership update.
			XmppManager.sendPacket(new GroupInvitation(activity.group.roomJid,
					activity.members, subject, newJid));
		}

		/**
		 * Saves the group photo to private storage.
		 */
		private void saveGroupPhoto() {
			// The photo file is named after the group login in private storage, so a later save
			// replaces it.
			File location = AppUtils.getPrivateFile(activity, activity.login);
			// A group without any photo has no picture to write.
			if (activity.group.photo != null) try {
				FileOutputStream out = new FileOutputStream(location);
				activity.group.photo.compress(Bitmap.CompressFormat.PNG, 100,
						out);
				out.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	// ----------------------------

	// ---------------------------- Delete group activity thread.
	/**
	 * This task deletes the group and closes the activity.
	 * 
	 */
	final class DeleteGroupTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		private int resultCode = 0;

		/**
		 * The default constructor.
		 */
		public DeleteGroupTask(int code) {
			activity = GroupProfileActivity.this;
			this.resultCode = code;
		}

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			XmppManager.sendPacket(new GroupDelete(activity.group.roomJid));

			// As with removals, the delete request is sent a second time with mode 1.
			GroupDelete iq = new GroupDelete(activity.group.roomJid);

			// Send a second request with mode 1.
			iq.mode = 1;
			XmppManager.sendPacket(iq);

			return null;

		}

		/**
		 * When background execution is ended.
		 * 
		 * @param obj
		 *            The result returned by the background execution.
		 */
		@Override
		public final void onPostExecute(Object obj) {

			Main main = PQChat.instance;
			main.runOnUiThread(new MainRefreshTask(main));

			Intent intent = new Intent();
			// Under "group exit" the calling activity receives the code given to the task
			// constructor.
			intent.putExtra("group exit", resultCode);

			// Return the result to the conversation activity.
			activity.setResult(RESULT_OK, intent);

			// Ends this activity.
			activity.finish();

		}

	}

	// ----------------------------

	// ---------------------------- Leave group activity thread.
	/**
	 * This task leaves the group and closes the activity.
	 * 
	 */
	final class LeaveGroupTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		private int resultCode = 0;

		/**
		 * The default constructor.
		 */
		public LeaveGroupTask(int code) {
			activity = GroupProfileActivity.this;
			this.resultCode = code;
		}

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			XmppManager.sendPacket(new GroupExit(activity.group.roomJid));

			// The exit request is sent a second time with mode 1.
			GroupExit iq = new GroupExit(activity.group.roomJid);

			// Send a second request with mode 1.
			iq.mode = 1;
			XmppManager.sendPacket(iq);

			return null;

		}

		/**
		 * When background execution is ended.
		 * 
		 * @param obj
		 *            The result returned by the background execution.
		 */
		@Override
		public final void onPostExecute(Object obj) {

			Main main = PQChat.instance;
			main.runOnUiThread(new MainRefreshTask(main));

			Intent intent = new Intent();
			// Tell the conversation that the group was left.
			intent.putExtra("group exit", resultCode);

			// Return the result to the conversation activity.
			activity.setResult(RESULT_OK, intent);

			// Ends this activity.
			activity.finish();

		}

	}

	// ----------------------------

	// ---------------------------- This class will get member information
	/**
	 * This task fetches the information of a member that is not in the
	 * contact list and adds the member to the list.
	 * 
	 */
	final class MemberInfoTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		/**
		 * The default constructor.
		 */
		private MemberInfoTask() {
			activity = GroupProfileActivity.this;
		}

		/** The fetched contact. */
		private Contact contact = null;

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			// Fetch the contact information of the member.
			contact = XmppManager.getInstance().createContact((String) params[0]);
			
			if (contact != null) {
				GroupMember groupMember = new GroupMember(contact.username);
				groupMember.added = false;
				if (contact.avatar != null) {
					groupMember.avatar = contact.avatar;
				}

				if (contact.nickname != null) {
					groupMember.displayName = contact.nickname;
				}

				// Handed to onPostExecute, which puts the member into member_ListView on the UI
				// thread that shows the list.
				return groupMember;

			}

			return null;

		}

		/**
		 * When background execution is ended.
		 * 
		 * @param member
		 *            The member made by the background execution, or null.
		 */
		@Override
		public final void onPostExecute(Object member) {
			if (member != null)
				activity.members.add((GroupMember) member);
			// Load user loaded data
			activity.membersAdapter.members = activity.members;
			// Reloads the data.
			activity.membersAdapter.notifyDataSetChanged();

			// Updates the height of the list.
			activity.updateListHeight();

		}

	}

	// ----------------------------

	// ---------------------------- Group photo thread.
	/**
	 * This task adds a contact, composes the group photo from the members'
	 * avatars and stores it.
	 * 
	 */
	final class SaveGroupPhotoTask extends AsyncTask {
		/** A reference to the outer context class. */
		private GroupProfileActivity activity;

		/**
		 * The default constructor.
		 */
		SaveGroupPhotoTask() {

			activity = GroupProfileActivity.this;

		}

		// ---------------------------- Stage execution.
		/**
		 * The background executed on a different thread.
		 * 
		 * @param params
		 *            The list of parameters.
		 * @return The result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			String[] usernames = (String[]) params;

			buildGroupPhoto(usernames);

			return null;

		}

		/**
		 * When background execution is ended.
		 * 
		 * @param result
		 *            The result returned by the background execution.
		 */
		@Override
		public final void onPostExecute(Object result) {

			// Update information of groups members

			activity.photo.setImageBitmap(activity.group.photo);

			// Load user loaded data
			activity.membersAdapter.members = activity.members;
			// Reloads the data.
			activity.membersAdapter.notifyDataSetChanged();

			// Updates the height of the list.
			activity.updateListHeight();
		}

		/**
		 * Retrieves the group photo and stores it into private storage.
		 */
		private Void buildGroupPhoto(String... usernames) {

			// Force contact.
			ContactLookup.putContact(new Contact(usernames[0],
					Contact.RequestState.ADDED, null));
			// The first username is stored as an added contact, announced, and saved before the
			// photo is composed.
			XmppManager.enqueueTask(new AddBuddyTask(usernames[0]));
			ContactLookup.saveContacts();

			// Collect the list of avatars.
			ArrayList<Bitmap> avatars = new ArrayList<Bitmap>();
			for (int i = 0; i < activity.members.size(); i++) {

				// A member without its own avatar falls back to the cached contact's avatar, and
				// members with neither are left out of the composite.
				if (activity.members.get(i).avatar == null) {

					// get Contact information
					Contact contact = ContactLookup
							.getContact(activity.members.get(i).jid);
					// Adding the member to the temporary list.
					Bitmap avatar = contact != null ? contact.avatar : null;

					if (avatar != null) {
						avatars.add(avatar);
					}

				} else
					avatars.add(activity.members.get(i).avatar);
			}
			// Compose the avatar.
			activity.group.photo = GroupAvatarBuilder.composeAvatar(activity, avatars);

			// Store the group photo.
			File location = AppUtils.getPrivateFile(activity, activity.login);
			if (activity.group.photo != null) try {
				FileOutputStream out = new FileOutputStream(location);
				activity.group.photo.compress(Bitmap.CompressFormat.PNG, 100,
						out);
				out.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			// Done.
			return null;
		}
	}

	// ----------------------------

}
