/*
 * Builds one list row per conversation from a message list the caller owns, showing name, last
 * text, time and photo. Each row also gets a hidden delete button, a click listener on that button
 * and a touch listener on the message area. Both listeners are built with this adapter and the row
 * position, so each acts on its own entry.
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

import com.vallerio.pqchat.R;
import com.vallerio.pqchat.messages.UserMessage;

import java.util.ArrayList;

public final class ConversationListAdapter extends BaseAdapter {
    private Context context;
    ConversationRowListener listener;
    ArrayList<UserMessage> messages;

    /**
     * The list is stored as given, not copied, so counts and rows follow whatever the caller's
     * list holds when they are asked for.
     */
    public ConversationListAdapter( Context context, ArrayList messages, ConversationRowListener listener )
    { this.context = context; this.messages = messages; this.listener = listener; }

    @Override
    public final int getCount()
    { return this.messages.size(); }

    @Override
    public final Object getItem( int position )
    { return this.messages.get(position); }

    @Override
    public final long getItemId( int position )
    { return 0; }

    @Override
    public final View getView( final int position, View convertView, ViewGroup parent )
    {
        // A new row is inflated on every call, and convertView is not reused.
        View item = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_user, null);

        ((TextView)item.findViewById(R.id.name)).setText(this.messages.get(position).name);

        TextView text = (TextView)item.findViewById(R.id.message);
        text.setText(this.messages.get(position).last);

        // Bold text and the visible dot apply only when status is below 3 and type is 0. Other
        // rows keep the layout's default look.
        if( this.messages.get( position ).status < 3 && this.messages.get( position ).type == 0 )
        {
            text.setTextAppearance( this.context, R.style.boldText);
            item.findViewById( R.id.active_dot ).setVisibility(View.VISIBLE);
        }

        ((TextView) item.findViewById(R.id.time)).setText(AppUtils.formatTime(this.messages.get(position).time));

        // With a null image, the photo view keeps whatever the layout defines.
        if( this.messages.get( position ).image != null)
        { ( ( ImageView )item.findViewById( R.id.photo ) ).setImageBitmap( this.messages.get( position ).image ); }

        final Button deleteButton = (Button) item.findViewById(R.id.delete);
        View messageLayout = item.findViewById(R.id.message_layout);

        // The delete button starts hidden on each newly built row.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener( new DeleteButtonListener(this, position ) );
        messageLayout.setOnTouchListener( new MessageTouchListener(this, deleteButton, position ) );

        return item;
    }
}
