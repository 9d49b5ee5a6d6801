/*
 * List adapter for group members: each row shows a name, an optional round avatar, an add button
 * for members not yet added, and a remove control for everyone but the user named selfName. Row
 * clicks go to listener objects built with this adapter and the row position.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

public final class GroupMemberAdapter extends BaseAdapter {

    MemberActionListener listener;
    ArrayList<GroupMember> members;
    /**
     * With the two-argument constructor this stays a single space, so the remove control is hidden
     * only for a null login or one equal to a space.
     */
    private String selfName = " ";

    public GroupMemberAdapter(ArrayList members, MemberActionListener callback) {
        this.members = members;
        this.listener = callback;
    }

    public GroupMemberAdapter(ArrayList<GroupMember> members, MemberActionListener callback,
            String selfName) {
        this.members = members;
        this.listener = callback;
        this.selfName = selfName;
    }

    public interface MemberActionListener {
        public abstract void onAddAsBuddy(int position);

        public abstract void onRemoveMember(int position);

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
        // Every row reports id 0, so items have no stable ids.
        return 0;
    }

    @Override
    public final View getView(final int position, View container, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) PQChat.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        GroupMember member = this.members.get(position);

        // A fresh row is inflated on every call and the recycled container is ignored, so no view
        // state carries over between rows.
        container = inflater.inflate(R.layout.group_member, null);
        TextView nameView = (TextView) container.findViewById(R.id.name);
        nameView.setText(member.displayName);

        ImageView photo = (ImageView) container.findViewById(R.id.photo);
        ImageView addButton = (ImageView) container.findViewById(R.id.add);

        if (member.avatar != null) {
            photo.setImageBitmap(AppUtils.makeCircleBitmap(member.avatar, PQChat.getContext()));
        }

        if (!member.added) {
            ((ImageView) container.findViewById(R.id.add_back)).setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new AddAsBuddyClickListener(this, position));
        }

        ImageView tick = (ImageView) container.findViewById(R.id.tick);
        tick.setImageResource(R.drawable.circle_minus);

        // The remove control is hidden when selfName is null, the member has no login, or the
        // login equals selfName ignoring case; e.g. login Ann with selfName ann hides it.
        if (this.selfName == null) {
            tick.setVisibility(View.GONE);
        } else if (member.login == null) {
            tick.setVisibility(View.GONE);
        } else if (member.login.compareToIgnoreCase(this.selfName) == 0) {
            tick.setVisibility(View.GONE);
        } else {
            tick.setOnClickListener(new RemoveMemberClickListener(this, position));
        }
        container.findViewById(R.id.back).setBackgroundColor(0xFFFFFFFF);

        return container;
    }
}
