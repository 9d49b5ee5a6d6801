/*
 * Shows the user's active groups and keeps the list current. LoadGroupsTask reads group rows from
 * the content provider on a worker thread, resolves member names and avatars, sorts the groups and
 * counts unread messages, then its onPostExecute hands the list to the adapter. Creating a group,
 * returning from a group conversation, or a change reported through GroupsChangedListener starts a
 * reload. DeleteGroupTask and ExitGroupTask also reload, after they send their packets and clear
 * or deactivate the group's stored data.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.groups.manage.GroupDelete;
import com.vallerio.pqchat.groups.manage.GroupExit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class GroupListFragment extends BaseFragment {
    /**
     * Built over the fragment's groups list; later loads point adapter.groups at the new list and
     * notify it.
     */
    public GroupListAdapter adapter;
    /**
     * Replaced whole by each load, and row positions from the adapter index into it.
     */
    public ArrayList<GroupInfo> groups;
    /**
     * Null until onCreateView runs, which LoadGroupsTask checks before building the adapter.
     */
    private ListView listView;

    /**
     * Runs on a worker thread and reloads the list when done. Mode 0 only marks the group row
     * inactive; any other mode deletes the group's messages, delivery rows, media files and
     * finally the group row.
     */
    final class DeleteGroupTask extends AsyncTask {
        private GroupListFragment fragment;
        private GroupInfo group;
        private int mode = 0;

        /**
         * Being an inner task, it keeps the enclosing fragment for the content resolver and for
         * the reload afterwards.
         */
        public DeleteGroupTask(int mode, GroupInfo group) {
            this.fragment = GroupListFragment.this;
            this.mode = mode;
            this.group = group;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Two GroupDelete packets for the group's id go out before any local change, the
            // second with mode 1, whatever mode the task has.
            GroupDelete notice = new GroupDelete(this.group.pqid);
            XmppManager.sendPacket(notice);
            GroupDelete destroy = new GroupDelete(this.group.pqid);
            destroy.mode = 1;
            XmppManager.sendPacket(destroy);
            int index;
            if (this.mode == 0) {
                // Marking the row inactive keeps it and its messages stored; LoadGroupsTask leaves
                // inactive rows out of the list.
                ContentValues vals = new ContentValues();
                vals.put("_is_active", Integer.valueOf(0));
                if (this.group.rowId != -1) {
                    Uri groupRow = Uri.parse(GroupContract.CONTENT_URI + "/" + this.group.rowId);
                    this.fragment.context.getContentResolver().update(groupRow, vals, null, null);
                }
            } else {
                Cursor cursor;
                ArrayList items = new ArrayList();
                String[] allColumns = new String[]{"_id", "_time_id", "_server_id", "_media", "_group_pqid"};
                String where = "(_group_pqid = ?)";
                // All of the group's messages are collected first and the cursor closed, so the
                // deletes below run only after it is closed.
                cursor = this.fragment.context.getContentResolver().query(ConversationProvider.CONTENT_URI, allColumns, where, new String[]{this.group.pqid}, null);
                if (cursor.getCount() > 0) {
                    cursor.getCount();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CacheEntry row;
                        // Only the row id, time id, server id and media type are filled, as those
                        // are all the delete loop reads.
                        row = new CacheEntry("", -1, (byte) 0);
                        row.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        row.timeId = cursor.getInt(cursor.getColumnIndex("_time_id"));
                        row.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
                        row.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
                        items.add(row);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                for (index = 0; index < items.size(); index++) {
                    CacheEntry item = (CacheEntry) items.get(index);
                    Uri messageRow = Uri.parse(ConversationProvider.CONTENT_URI + "/" + item.rowId);
                    this.fragment.context.getContentResolver().delete(messageRow, null, null);
                    // Each message's delivery row is addressed by its time id, not its row id.
                    Uri deliveryRow = Uri.parse(DeliveryContract.CONTENT_URI + "/" + item.timeId);
                    this.fragment.context.getContentResolver().delete(deliveryRow, null, null);
                    // Both the media file and its ".thumb" companion, located by media type and
                    // server id, are erased.
                    AppUtils.eraseFile(AppUtils.getStorageFile(item.mediaType, item.serverId));
                    AppUtils.eraseFile(AppUtils.getStorageFile(item.mediaType, item.serverId + ".thumb"));
                }
                items.clear();
                // The group row goes last, after its messages.
                if (this.group.rowId != -1) {
                    Uri groupRow = Uri.parse(GroupContract.CONTENT_URI + "/" + this.group.rowId);
                    this.fragment.context.getContentResolver().delete(groupRow, null, null);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; a fresh LoadGroupsTask rebuilds the list so the removed or
         * deactivated group drops out.
         */
        @Override
        public final void onPostExecute(Object obj) {
            new LoadGroupsTask(this.fragment.activity).execute(new Void[0]);
        }
    }

    /**
     * Takes the same local steps as DeleteGroupTask but sends two GroupExit packets, the second
     * with mode 1. Mode 0 marks the row inactive, and any other mode erases the group's messages,
     * files and row.
     */
    final class ExitGroupTask extends AsyncTask {
        private GroupListFragment fragment;
        private GroupInfo group;
        private int mode = 0;

        public ExitGroupTask(int mode, GroupInfo group) {
            this.fragment = GroupListFragment.this;
            this.mode = mode;
            this.group = group;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            GroupExit notice = new GroupExit(this.group.pqid);
            XmppManager.sendPacket(notice);
            GroupExit leave = new GroupExit(this.group.pqid);
            leave.mode = 1;
            XmppManager.sendPacket(leave);
            int index;
            if (this.mode == 0) {
                ContentValues vals = new ContentValues();
                vals.put("_is_active", Integer.valueOf(0));
                if (this.group.rowId != -1) {
                    Uri groupRow = Uri.parse(GroupContract.CONTENT_URI + "/" + this.group.rowId);
                    this.fragment.context.getContentResolver().update(groupRow, vals, null, null);
                }
            } else {
                Cursor cursor;
                ArrayList items = new ArrayList();
                String[] allColumns = new String[]{"_id", "_time_id", "_server_id", "_media", "_group_pqid"};
                String where = "(_group_pqid = ?)";
                cursor = this.fragment.context.getContentResolver().query(ConversationProvider.CONTENT_URI, allColumns, where, new String[]{this.group.pqid}, null);
                if (cursor.getCount() > 0) {
                    cursor.getCount();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CacheEntry row;
                        row = new CacheEntry("", -1, (byte) 0);
                        row.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        row.timeId = cursor.getInt(cursor.getColumnIndex("_time_id"));
                        row.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
                        row.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
                        items.add(row);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // For each collected message, the message row, its delivery row keyed by time id,
                // and the media file with its thumbnail are removed.
                for (index = 0; index < items.size(); index++) {
                    CacheEntry item = (CacheEntry) items.get(index);
                    Uri messageRow = Uri.parse(ConversationProvider.CONTENT_URI + "/" + item.rowId);
                    this.fragment.context.getContentResolver().delete(messageRow, null, null);
                    Uri deliveryRow = Uri.parse(DeliveryContract.CONTENT_URI + "/" + item.timeId);
                    this.fragment.context.getContentResolver().delete(deliveryRow, null, null);
                    AppUtils.eraseFile(AppUtils.getStorageFile(item.mediaType, item.serverId));
                    AppUtils.eraseFile(AppUtils.getStorageFile(item.mediaType, item.serverId + ".thumb"));
                }
                items.clear();
                if (this.group.rowId != -1) {
                    Uri groupRow = Uri.parse(GroupContract.CONTENT_URI + "/" + this.group.rowId);
                    this.fragment.context.getContentResolver().delete(groupRow, null, null);
                }
            }
            return null;
        }

        /**
         * Reloads the list on the UI thread once the exit has been applied.
         */
        @Override
        public final void onPostExecute(Object obj) {
            new LoadGroupsTask(this.fragment.activity).execute(new Void[0]);
        }
    }

    /**
     * Loads groups off the UI thread into fragment.groups, then updates or creates the adapter on
     * the UI thread.
     */
    public final class LoadGroupsTask extends AsyncTask {
        private GroupListFragment fragment;
        private BaseActivity context;

        /**
         * The given activity supplies the content resolver for the group query; unread counts use
         * the application context instead.
         */
        public LoadGroupsTask(BaseActivity activity) {
            this.fragment = GroupListFragment.this;
            this.context = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadGroups();
        }

        /**
         * On the first load the adapter is built over the new list, if the view exists. Without a
         * list view nothing is shown yet, and onCreateView builds the adapter later from groups.
         */
        @Override
        public final void onPostExecute(Object obj) {
            if (this.fragment.adapter == null) {
                if (this.fragment.listView != null) {
                    this.fragment.initAdapter();
                    return;
                }
                return;
            }
            // The adapter is pointed at the new list before notifying, because loadGroups replaced
            // the fragment's list instead of changing it.
            this.fragment.adapter.groups = this.fragment.groups;
            this.fragment.adapter.notifyDataSetChanged();
        }

        /**
         * Builds one GroupInfo per active group row with its members, sorts them with
         * AppUtils.sortGroups, stores them in fragment.groups and fills each group's unread count.
         * Returns null, as the result lives in the fragment.
         */
        private Void loadGroups() {
            String[] allColumns = new String[]{"_id", "_pqid", "_last_update", "_members", "_owner", "_image", "_is_active", "_subject"};
            // Built apart and handed over whole, as the adapter may show the fragment's list
            // meanwhile.
            ArrayList<GroupInfo> loaded = new ArrayList();
            Cursor cursor = this.context.getContentResolver().query(GroupContract.CONTENT_URI, allColumns, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GroupInfo group;
                    // Reset for each group row; it is set when a member had no contact entry, so
                    // that the group fetches missing names afterwards.
                    boolean needsRefresh = false;
                    group = new GroupInfo(cursor.getString(cursor.getColumnIndex("_pqid")));
                    // The picture is read from its file; the row shows it.
                    group.loadImage(cursor.getString(cursor.getColumnIndex("_image")), null);
                    group.subject = cursor.getString(cursor.getColumnIndex("_subject"));
                    group.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Rows with _is_active 0 are read, but only active groups reach the loaded
                    // list.
                    if (cursor.getInt(cursor.getColumnIndex("_is_active")) == 0) {
                        group.active = false;
                    }
                    if (group.active) {
                        JSONArray members = null;
                        try {
                            // _members holds a JSON array of member addresses; if it fails to
                            // parse, the group is still listed but group.members is not set here.
                            members = new JSONArray(cursor.getString(cursor.getColumnIndex("_members")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (members != null) {
                            ArrayList<GroupMember> memberList = new ArrayList();
                            // When the stored owner matches the current user, ignoring case, the
                            // user goes first in the member list as "you" and the group is marked
                            // owned, which makes leaving offer the owner dialog.
                            if (cursor.getString(cursor.getColumnIndex("_owner")).compareToIgnoreCase(XmppManager.getCurrentUser()) == 0) {
                                GroupMember me = new GroupMember(XmppManager.getCurrentUser());
                                me.displayName = PQChat.getContext().getResources().getString(R.string.you);
                                group.isOwner = true;
                                memberList.add(me);
                            }
                            int idx = 0;
                            while (idx < members.length()) {
                                GroupMember member = null;
                                try {
                                    member = new GroupMember(members.getString(idx));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (member != null) {
                                    // The current user found in the array is shown as "you" as
                                    // well, and needs no contact lookup.
                                    if (member.jid.compareToIgnoreCase(XmppManager.getCurrentUser()) == 0) {
                                        member.displayName = PQChat.getContext().getResources().getString(R.string.you);
                                    } else {
                                        // A known contact without a nickname is recreated from its
                                        // username through XmppManager, and the new contact's
                                        // avatar and nickname are used; a missing nickname shows
                                        // the "unknown" string.
                                        Contact contact = ContactLookup.findContact(member.jid);
                                        Contact created;
                                        if (contact != null) {
                                            if (contact.nickname == null) {
                                                created = XmppManager.getInstance().createContact(contact.username);
                                                contact = created;
                                            }
                                            if (contact != null) {
                                                if (contact.avatar != null) {
                                                    member.avatar = contact.avatar;
                                                }
                                                if (contact.nickname != null) {
                                                    member.displayName = contact.nickname;
                                                } else {
                                                    member.displayName = PQChat.getContext().getResources().getString(R.string.unknown);
                                                }
                                            }
                                        } else {
                                            // No contact yet: one is created from the member
                                            // address, and the flag makes the group fetch names
                                            // once all members are read.
                                            needsRefresh = true;
                                            created = XmppManager.getInstance().createContact(member.jid);
                                            if (created.avatar != null) {
                                                member.avatar = created.avatar;
                                            }
                                            if (created.nickname != null) {
                                                member.displayName = created.nickname;
                                            } else {
                                                member.displayName = PQChat.getContext().getResources().getString(R.string.unknown);
                                            }
                                        }
                                    }
                                    if (member != null) {
                                        memberList.add(member);
                                    }
                                }
                                idx++;
                            }
                            group.members = memberList;
                        }
                        if (needsRefresh) {
                            group.fetchMissingNames();
                        }
                        loaded.add(group);
                    }
                    cursor.moveToNext();
                }
            }
            // The sorted list replaces fragment.groups on this worker thread; the adapter receives
            // it only in onPostExecute.
            this.fragment.groups = AppUtils.sortGroups(loaded);
            for (int i = 0; i < this.fragment.groups.size(); i++) {
                GroupInfo group = this.fragment.groups.get(i);
                String[] columns = new String[]{"_user", "_status", "_type"};
                // Counts the group's conversation rows with _status 2 and _type 0; only the count
                // is used, so the cursor is closed right away.
                String where = "(_group_pqid = ? AND _status = 2 AND _type = 0 )";
                Cursor unread = PQChat.getContext().getContentResolver().query(ConversationProvider.CONTENT_URI, columns, where, new String[]{group.pqid}, null);
                group.unreadCount = unread.getCount();
                unread.close();
            }
            // The group cursor stays open until the unread counts are done.
            cursor.close();
            return null;
        }
    }

    /**
     * Builds the list screen: wires the add button, attaches an adapter over the current groups
     * and registers for group changes from XmppManager.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Groups are kept across view rebuilds, so a recreated view shows the last loaded groups
        // at once.
        if (this.groups == null) {
            this.groups = new ArrayList();
        }
        View view = inflater.inflate(R.layout.groups, container, false);
        view.findViewById(R.id.add).setOnClickListener(new AddGroupClickListener(this));
        this.listView = (ListView) view.findViewById(R.id.list);
        if (this.groups != null) {
            initAdapter();
        }
        // Replaces any listener set before, so only the latest fragment view hears of changes.
        XmppManager.getInstance().groupListener = new GroupsChangedListener();
        return view;
    }

    /** Reloads the list on the UI thread when a group from the server was stored. */
    final class GroupsChangedListener implements GroupListener, Runnable {
        /**
         * May be called off the UI thread; does nothing while the fragment has no activity.
         */
        @Override
        public final void onChanged() {
            if (activity != null) {
                activity.runOnUiThread(this);
            }
        }

        /**
         * Runs on the UI thread, where an AsyncTask has to be started.
         */
        @Override
        public final void run() {
            new LoadGroupsTask(activity).execute(new Void[0]);
        }
    }

    /**
     * A reload needs RESULT_OK, one of the two request codes, an existing adapter and a context.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4200 returns from creating a group and 4202 from a group conversation, and both reload
        // the list.
        if (resultCode == Activity.RESULT_OK && ((requestCode == 4200 || requestCode == 4202) && this.adapter != null && this.context != null)) {
            new LoadGroupsTask(this.activity).execute(new Void[0]);
        }
    }

    /**
     * Needs listView set. The adapter gets the fragment's list and a GroupRowListener, which opens
     * or leaves the group at a tapped row.
     */
    private void initAdapter() {
        this.adapter = new GroupListAdapter(this.groups, new GroupRowListener(this));
        this.listView.setAdapter(this.adapter);
    }
}
