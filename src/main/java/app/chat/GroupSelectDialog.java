/*
 * Builds a translucent full-screen picker over the contacts whose request state is ACCEPTED. The
 * constructor clears each buddy's picked flag and gives those same Contact objects to
 * MemberAdapter. The picked flag on them is the state the row, OK and cancel listeners share with
 * getView, which reads it to draw the tick.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

/**
 * Multi-choice buddy picker of the group screens: lists the accepted buddies; a tap marks or
 * unmarks one (ItemCheckToggleListener) and OK hands the marked logins to the callback
 * (SelectionConfirmListener).
 */
public final class GroupSelectDialog extends Dialog {

    /** Receives the logins picked, possibly none. */
    public interface SelectionCallback {
        void onSelected(ArrayList<String> logins);
    }

    /**
     * The constructor never sets this, so it stays null until it is assigned from outside.
     */
    SelectionCallback callback;
    /**
     * Package-visible, so the listeners built with this dialog can reach the rows.
     */
    MemberAdapter adapter;

    public GroupSelectDialog(Activity activity) {
        // The translucent, title-less theme lets whatever is behind the dialog show through around
        // the group_select layout.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.group_select);

        ArrayList<Contact> buddies = new ArrayList<Contact>();
        ArrayList<Contact> contacts = ContactLookup.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            // Only accepted buddies are listed; contacts with any other request state are skipped
            // and keep their picked flag untouched.
            if (contact.requestState == Contact.RequestState.ACCEPTED) {
                // picked marks a chosen row while the dialog is open; none is at first.
                contact.picked = false;
                buddies.add(contact);
            }
        }
        adapter = new MemberAdapter(buddies);
        ListView list = (ListView) findViewById(R.id.items);
        list.setAdapter(adapter);
        // The toggle listener receives the dialog rather than the adapter, so it reaches the rows
        // through the adapter field.
        list.setOnItemClickListener(new ItemCheckToggleListener(this));
        findViewById(R.id.ok).setOnClickListener(new SelectionConfirmListener(this));
        findViewById(R.id.cancel).setOnClickListener(new DismissClickListener(this));
    }

    /** One row per buddy: photo, name and a tick when marked. */
    static final class MemberAdapter extends BaseAdapter {
        /**
         * Raw list whose items are Contact objects; getView casts each one back.
         */
        ArrayList members;

        MemberAdapter(ArrayList members) {
            this.members = members;
        }

        @Override
        public final int getCount() {
            return members.size();
        }

        @Override
        public final Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row's id is its position, so ids shift if the list changes.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            Context context = PQChat.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and the passed-in view is ignored, so no tick
            // or photo carries over from an earlier row.
            view = inflater.inflate(R.layout.group_member, null);
            // The nickname is shown unless it is null or empty: with nickname "" the username
            // appears.
            Contact contact = (Contact) members.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(
                    contact.nickname != null && contact.nickname.length() > 0 ? contact.nickname : contact.username);
            // Without an avatar the layout's default photo stays.
            if (contact.avatar != null) {
                ((ImageView) view.findViewById(R.id.photo)).setImageBitmap(AppUtils.makeCircleBitmap(contact.avatar, context));
            }
            ImageView tick = (ImageView) view.findViewById(R.id.tick);
            tick.setImageResource(R.drawable.green_tick);
            // INVISIBLE rather than GONE keeps the tick's space, so names line up whether or not a
            // row is marked.
            tick.setVisibility(contact.picked ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
