package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

import java.util.ArrayList;

/**
 * Rows of ContactLookup's list, sorted by AppUtils.sortContacts. On the buddies tab a tap on a row
 * opens the chat (buddy) or the request dialog (received request), the photo opens the buddy's
 * details, and a swipe to the left shows the remove button. As a picker (BuddyPickerDialog) it lists
 * accepted buddies only, and the ListView's item clicks choose.
 */
public final class BuddyAdapter extends BaseAdapter {

    /** What a tap on a row does, by request state (BuddyRowTouchListener). */
    interface RequestListener {
        void accept(Contact contact);

        void receive(Contact contact);
    }

    interface Selector {
        void select(Contact contact);
    }

    RequestListener listener;
    Selector selector;
    final ArrayList<Contact> items = new ArrayList<Contact>();
    private final boolean picker;
    private View.OnClickListener removeListener;

    public BuddyAdapter(BuddiesFragment fragment, boolean picker) {
        this(picker);
        FragmentActions actions = new FragmentActions(fragment);
        this.listener = actions;
        this.selector = actions;
        this.removeListener = actions;
        // Only the tab's adapter registers with ContactLookup, so picker lists built with the
        // other constructor do not follow contact changes.
        ContactLookup.registerListener(this);
    }

    public BuddyAdapter(boolean picker) {
        this.picker = picker;
        // In this constructor the listeners stay null. The ListView's item clicks are the only way
        // to choose.
        reload();
    }

    // The rows: every contact on the tab, accepted buddies only in a picker.
    private void reload() {
        items.clear();
        ArrayList<Contact> all;
        // Copied under the class lock, so the list can be read and sorted without holding it.
        synchronized (ContactLookup.class) {
            all = new ArrayList<Contact>(ContactLookup.getContacts());
        }
        for (Contact contact : all) {
            if (!picker || contact.requestState == Contact.RequestState.ACCEPTED) {
                items.add(contact);
            }
        }
        AppUtils.sortContacts(items);
    }

    @Override
    public final void notifyDataSetChanged() {
        // Every notify rebuilds the rows first, including notifies that ContactLookup triggers.
        reload();
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Contact contact = items.get(position);
        // Recycled views are not reused. Each row is inflated anew, so the remove button and
        // listeners always start fresh.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buddy_item, parent, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        if (contact.avatar != null) {
            photo.setImageBitmap(contact.avatar);
        }
        ((TextView) view.findViewById(R.id.name)).setText(displayName(contact));
        ((TextView) view.findViewById(R.id.status)).setText(statusText(contact));
        Button remove = (Button) view.findViewById(R.id.delete);
        // Hidden on every row; only a swipe shows it.
        remove.setVisibility(View.GONE);
        if (!picker) {
            remove.setTag(contact);
            remove.setOnClickListener(removeListener);
            photo.setOnClickListener(new ItemSelectListener(this, contact));
            view.findViewById(R.id.buddy_row).setOnTouchListener(new BuddyRowTouchListener(this, remove, contact));
        }
        return view;
    }

    /** The user's own name for the buddy, else the buddy's nickname. */
    static String displayName(Contact contact) {
        // An empty user-given name counts as none.
        if (contact.pendingText != null && contact.pendingText.length() > 0) {
            return contact.pendingText;
        }
        return contact.nickname;
    }

    private static int statusText(Contact contact) {
        // A received request wins over a pending add, and presence is shown only for other states.
        if (contact.requestState == Contact.RequestState.RECEIVED) {
            return R.string.buddy_request;
        }
        if (contact.requestState == Contact.RequestState.ADDED) {
            return R.string.buddy_pending;
        }
        return contact.presence == Contact.PresenceState.ONLINE ? R.string.buddy_online : R.string.buddy_offline;
    }

    /** Hands the row actions to the buddies tab (its BuddyActionListener methods). */
    private static final class FragmentActions implements RequestListener, Selector, View.OnClickListener {
        private final BuddiesFragment fragment;

        FragmentActions(BuddiesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void accept(Contact contact) {
            fragment.openChat(contact);
        }

        @Override
        public void receive(Contact contact) {
            fragment.showBuddyRequest(contact);
        }

        @Override
        public void select(Contact contact) {
            fragment.openBuddyInfo(contact);
        }

        // The remove button of a row.
        @Override
        public void onClick(View view) {
            // The contact comes from the tag set on the button in getView.
            fragment.confirmRemove((Contact) view.getTag());
        }
    }
}
