/*
 * List adapter that shows each contact with the time of one receipt kind, formatted by
 * AppUtils.formatDateTime. getView inflates a new row on each call and fills avatar and name when
 * present. It then picks the time field by mode, or returns an empty view when that time is 0.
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

/**
 * Rows show a contact with one value chosen by mode: 0 deliveredTime, 1 displayedTime, 2 acknowledgedTime.
 */
public final class ContactTimeAdapter extends BaseAdapter {
    private ArrayList<ContactInfo> items;
    private int mode;

    public ContactTimeAdapter(ArrayList<ContactInfo> items, int mode) {
        this.items = items;
        this.mode = mode;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // All items report id 0, so rows can only be told apart by position.
        return 0L;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) PQChat.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ContactInfo contactInfo = this.items.get(position);
        View itemView = layoutInflater.inflate(R.layout.group_time_buddy, null);
        ImageView photoView = (ImageView) itemView.findViewById(R.id.photo);
        TextView nameView = (TextView) itemView.findViewById(R.id.name);
        TextView timeView = (TextView) itemView.findViewById(R.id.time);
        // A null avatar or name leaves the inflated layout's default in place.
        if (contactInfo.avatar != null) {
            photoView.setImageBitmap(contactInfo.avatar);
        }
        if (contactInfo.displayName != null) {
            nameView.setText(contactInfo.displayName);
        }
        // A time of 0 means the event has not happened for that contact, and an empty plain View
        // is returned instead of the row. For example, in mode 1 a contact whose displayedTime is
        // 0 shows no name, photo or time.
        if (this.mode == 0) {
            if (contactInfo.deliveredTime == 0L) {
                return new View(PQChat.getContext());
            }
            timeView.setText(AppUtils.formatDateTime(contactInfo.deliveredTime, PQChat.getContext()));
        } else if (this.mode == 1) {
            if (contactInfo.displayedTime == 0L) {
                return new View(PQChat.getContext());
            }
            timeView.setText(AppUtils.formatDateTime(contactInfo.displayedTime, PQChat.getContext()));
        } else if (this.mode == 2) {
            if (contactInfo.acknowledgedTime == 0L) {
                return new View(PQChat.getContext());
            }
            timeView.setText(AppUtils.formatDateTime(contactInfo.acknowledgedTime, PQChat.getContext()));
        }
        // With a mode outside 0 to 2 the row is returned with its time field as inflated.
        return itemView;
    }
}
