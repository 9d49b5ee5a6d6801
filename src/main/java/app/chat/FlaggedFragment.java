package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

/**
 * The Flagged tab: the messages flagged in any conversation, filtered by where they were written
 * (all, one-to-one chats, groups). A tap opens an entry (FlaggedItemClickListener), a long press
 * opens the unflag / forward / delete menu (FlaggedLongClickListener), whose buttons Main.onFlaggedClick
 * hands to toggleFlag, forwardSelected and deleteSelected.
 */
public final class FlaggedFragment extends BaseFragment implements DeleteMessageDialog.DeleteListener {
    /** The entries shown, those of allEntries that the selected filter keeps. */
    ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    /**
     * Every flagged message read by load; applyFilter rebuilds entries from it.
     */
    private ArrayList<CacheEntry> allEntries = new ArrayList<CacheEntry>();
    /**
     * Index into entries, not allEntries; -1 means none. Cleared whenever entries is rebuilt.
     */
    int selectedIndex = -1;
    /** The filter: 0 all, 1 one-to-one chats, 2 groups. */
    int filter = 0;
    /** Main sets 2 each time it opens the tab: load() then starts again on the "all" filter. */
    public int mode = 0;

    public View menuContent;
    public View menuCover;
    public boolean menuVisible = false;
    public AnimationHelper menuAnimator;

    TextView allButton;
    TextView chatsButton;
    TextView groupsButton;
    /** The "no flagged messages" line, shown when the filter keeps nothing. */
    View emptyView;
    private LockerAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.flagged, container, false);
        menuAnimator = new AnimationHelper(getContext());
        menuContent = view.findViewById(R.id.mess_menu);
        menuCover = view.findViewById(R.id.mess_menu_cover);
        menuContent.setVisibility(View.INVISIBLE);
        menuCover.setVisibility(View.INVISIBLE);
        menuVisible = false;
        allButton = (TextView) view.findViewById(R.id.flag_all);
        chatsButton = (TextView) view.findViewById(R.id.flag_chats);
        groupsButton = (TextView) view.findViewById(R.id.flag_groups);
        emptyView = view.findViewById(R.id.flag_empty);
        allButton.setOnClickListener(new FlagAllClickListener(this));
        chatsButton.setOnClickListener(new FlagChatsClickListener(this));
        groupsButton.setOnClickListener(new FlagGroupsClickListener(this));
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setDividerHeight(0);
        adapter = new LockerAdapter(getContext(), entries, null);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new FlaggedItemClickListener(this));
        list.setOnItemLongClickListener(new FlaggedLongClickListener(this));
        // Starts on the "all" filter; allEntries is still empty, so the empty line shows until
        // load runs.
        new FlagAllClickListener(this).onClick(allButton);
        return view;
    }

    /** Reads the flagged messages again and shows them. */
    public final void load(Main main) {
        // Without a context yet, Main is used, as later calls read this field.
        if (context == null) {
            context = main;
        }
        // Reset only when Main asked for it; otherwise the filter chosen last is kept.
        if (mode == 2) {
            mode = 0;
            filter = 0;
            if (allButton != null) {
                new FlagAllClickListener(this).onClick(allButton);
            }
        }
        selectedIndex = -1;
        allEntries = readFlagged(main);
        applyFilter(this);
    }

    private static ArrayList<CacheEntry> readFlagged(Context context) {
        ArrayList<CacheEntry> flagged = new ArrayList<CacheEntry>();
        String[] projection = {"_id", "_user", "_type", "_time", "_time_id", "_body", "_server_id", "_media", "_group_pqid"};
        // Only rows with _flag 1; a null cursor gives an empty list.
        Cursor cursor = context.getContentResolver().query(ConversationProvider.CONTENT_URI, projection, "(_flag = ?)", new String[]{"1"}, null);
        if (cursor == null) {
            return flagged;
        }
        while (cursor.moveToNext()) {
            // The (String, int) constructor decrypts the stored body.
            CacheEntry entry = new CacheEntry(cursor.getString(cursor.getColumnIndex("_body")), cursor.getInt(cursor.getColumnIndex("_type")));
            entry.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            entry.user = cursor.getString(cursor.getColumnIndex("_user"));
            entry.timestamp = cursor.getLong(cursor.getColumnIndex("_time"));
            entry.serverId = cursor.getString(cursor.getColumnIndex("_server_id"));
            entry.mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
            entry.groupId = cursor.getString(cursor.getColumnIndex("_group_pqid"));
            entry.flag = 1;
            // A single delivery row id (one-to-one messages); groups keep a JSON array there.
            String timeId = cursor.getString(cursor.getColumnIndex("_time_id"));
            // Only an all-digit value is parsed; any other leaves timeId as the constructor set
            // it.
            if (timeId != null && timeId.matches("\\d+")) {
                entry.timeId = Integer.parseInt(timeId);
            }
            flagged.add(entry);
        }
        cursor.close();
        return flagged;
    }

    private static boolean isGroupEntry(CacheEntry entry) {
        // An empty group id counts as a one-to-one chat.
        return entry.groupId != null && entry.groupId.length() > 0;
    }

    /** Shows the entries that the selected filter keeps. */
    static void applyFilter(FlaggedFragment fragment) {
        // Refilled in place: this is the same list handed to the adapter in onCreateView.
        fragment.entries.clear();
        for (int i = 0; i < fragment.allEntries.size(); i++) {
            CacheEntry entry = fragment.allEntries.get(i);
            boolean group = isGroupEntry(entry);
            if (fragment.filter == 0 || (fragment.filter == 1 && !group) || (fragment.filter == 2 && group)) {
                fragment.entries.add(entry);
            }
        }
        // Both may still be null when load runs before onCreateView.
        if (fragment.adapter != null) {
            fragment.adapter.notifyDataSetChanged();
        }
        if (fragment.emptyView != null) {
            fragment.emptyView.setVisibility(fragment.entries.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens the entry at selectedIndex: media as FlaggedMediaClickListener does, text in its
     * conversation.
     */
    static void openSelected(FlaggedFragment fragment) {
        // Also out of range when the list shrank under an older index.
        if (fragment.selectedIndex < 0 || fragment.selectedIndex >= fragment.entries.size()) {
            return;
        }
        CacheEntry entry = fragment.entries.get(fragment.selectedIndex);
        if (entry.mediaType > 0) {
            // Media goes through the media tap handler, with selectedIndex as position; its views
            // are not read there.
            new FlaggedMediaClickListener(fragment).onItemClick(null, null, fragment.selectedIndex, 0L);
            return;
        }
        Intent intent;
        if (isGroupEntry(entry)) {
            intent = new Intent(fragment.context, GroupConversationActivity.class);
            intent.putExtra("login", entry.groupId);
        } else {
            intent = new Intent(fragment.context, ConversationActivity.class);
            intent.putExtra("login", entry.user);
        }
        fragment.startActivity(intent);
    }

    /** Slides the menu away; the cover goes when the slide ends (HideAfterAnimation). */
    private void closeMenu() {
        menuVisible = false;
        menuContent.setVisibility(View.INVISIBLE);
        Animation slide = menuAnimator.hideAnimation;
        slide.setAnimationListener(new HideAfterAnimation(this));
        menuContent.startAnimation(slide);
    }

    private CacheEntry selectedEntry() {
        return selectedIndex >= 0 && selectedIndex < entries.size() ? entries.get(selectedIndex) : null;
    }

    /** Unflags the selected message: it leaves the tab. */
    public final void toggleFlag() {
        // Read before closeMenu; the menu is closed even when nothing is selected.
        CacheEntry entry = selectedEntry();
        closeMenu();
        if (entry == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_flag", 0);
        // One row, addressed by its _id appended to the provider URI.
        context.getContentResolver().update(Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId), values, null, null);
        // Removed here too, so the tab updates without querying the provider again.
        allEntries.remove(entry);
        applyFilter(this);
    }

    /** Forwards the selected message to a buddy, or keeps a copy in the locker (LoginSubmitHandler). */
    public final void forwardSelected() {
        closeMenu();
        if (selectedEntry() == null) {
            return;
        }
        BuddyPickerDialog dialog = new BuddyPickerDialog(activity, true);
        dialog.listener = new LoginSubmitHandler(this);
        dialog.show();
    }

    /** Asks before the selected message is deleted (onDeleteLocal). */
    public final void deleteSelected() {
        closeMenu();
        if (selectedEntry() == null) {
            return;
        }
        DeleteMessageDialog dialog = new DeleteMessageDialog(activity, (byte) 0);
        dialog.listener = this;
        dialog.show();
    }

    /** Deletes the selected message on this device: its row, delivery row and files. */
    @Override
    public final void onDeleteLocal() {
        CacheEntry entry = selectedEntry();
        if (entry == null) {
            return;
        }
        context.getContentResolver().delete(Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId), null, null);
        // The delivery row is deleted only when a single delivery row id was read for the entry.
        if (entry.timeId != -1) {
            context.getContentResolver().delete(Uri.parse(DeliveryContract.CONTENT_URI + "/" + entry.timeId), null, null);
        }
        // The file and its ".thumb" companion are both named by the server id.
        if (entry.mediaType > 0 && entry.serverId != null) {
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId));
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId + ".thumb"));
        }
        allEntries.remove(entry);
        // Indexes shift after the removal, so the selection is cleared.
        selectedIndex = -1;
        applyFilter(this);
    }

    /** The dialog offers one choice; it deletes the same way. */
    @Override
    public final void onDeleteAll() {
        onDeleteLocal();
    }
}
