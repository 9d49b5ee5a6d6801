/*
 * Backs a list of chat groups. Each row shows the group's subject, its member names joined by
 * commas, a photo and an unread count. It also has a hidden exit or delete button and a touch
 * handler on the row. The adapter itself and the row position are handed to
 * ExitButtonClickListener and GroupRowTouchCallback, and GroupRowListener is kept as the host for
 * them.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

public final class GroupListAdapter extends BaseAdapter {
    public ArrayList<GroupInfo> groups;
    GroupRowListener host;

    public GroupListAdapter(ArrayList groups, GroupRowListener host) {
        this.groups = groups;
        this.host = host;
    }

    public interface OnGroupActionListener {
        void onGroupOpen(int position);
        void onGroupExit(int position);
    }

    @Override
    public final int getCount() {
        return this.groups.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.groups.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) PQChat.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GroupInfo info = groups.get(position);

        // Each call inflates a new row instead of reusing the view passed in, so the unread badge
        // and button text always start from the layout's defaults.
        view = inflater.inflate(R.layout.group_item, null);

        TextView subjectView = (TextView) view.findViewById(R.id.subject);
        subjectView.setText(info.subject);
        TextView membersTextView = (TextView) view.findViewById(R.id.members);
        String members = "";
        if (info.members != null) {
            // Each name is followed by ", " and the last two characters are cut off afterwards.
            // For example, Ann and Bo give "Ann, Bo, ", which becomes "Ann, Bo". With no members,
            // the string stays empty.
            for (int i = 0; i < info.members.size(); ++i) {
                members = members + info.members.get(i).displayName + ", ";
            }
        }
        if (members.length() > 2) {
            members = members.substring(0, members.length() - 2);
        }
        membersTextView.setText(members);

        ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);
        if (members.length() == 1) {
            photoImageView.setImageResource(R.drawable.mask);
        } else if (info.photo != null) {
            photoImageView.setImageBitmap(info.photo);
        }

        // The badge is shown only when the count is positive; otherwise the freshly inflated row
        // keeps its layout default.
        if (info.unreadCount > 0) {
            view.findViewById(R.id.unread_messages).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.unread)).setText(String.valueOf(info.unreadCount));
        }

        Button exitButton = (Button) view.findViewById(R.id.delete);
        // Non-owners see the label Exit, while owners keep the layout's text.
        if (!info.isOwner) {
            exitButton.setText("Exit");
        }
        View rowView = view.findViewById(R.id.group);
        // The button starts hidden and is then handed to the row's touch callback along with the
        // position.
        exitButton.setVisibility(View.GONE);

        exitButton.setOnClickListener(new ExitButtonClickListener(this, position));
        rowView.setOnTouchListener(new GroupRowTouchCallback(this, exitButton, position));

        return view;
    }
}
