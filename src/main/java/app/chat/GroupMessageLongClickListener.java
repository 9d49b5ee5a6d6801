/*
 * Handles a long press on a group message while the activity is online and no swipe is in
 * progress. It shows or hides the forward action according to the entry's expiry and sets the
 * second action according to the media type. It then shows the menu and its cover and keeps the
 * pressed position in selectedIndex. A right-to-left swipe shows the message's delivery details
 * instead.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

import com.vallerio.pqchat.R;

final class GroupMessageLongClickListener implements AdapterView.OnItemLongClickListener {
    private GroupConversationActivity owner;
    private GroupConversationActivity.SwipeTouchListener swipeListener;

    GroupMessageLongClickListener(GroupConversationActivity activity, GroupConversationActivity.SwipeTouchListener listener) {
        owner = activity;
        swipeListener = listener;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        boolean swiping;
        final CacheEntry entry;
        // When offline, the long press is consumed without any change to the screen.
        if (owner.online) {
            // Any direction other than None, read from the shared SwipeTouchListener, means the
            // press came during a swipe.
            swiping = (swipeListener.direction != GroupConversationActivity.SwipeDirection.None);

            if (!swiping) {
                // The forward action is hidden for entries whose expiry is anything other
                // than -1, and shown only when it is -1.
                if ((entry = owner.messages.get(position)).expiry != -1)
                {
                    owner.messForward.setVisibility(View.INVISIBLE);
                    owner.messForwardText.setVisibility(View.INVISIBLE);
                }
                else
                {
                    owner.messForward.setVisibility(View.VISIBLE);
                    owner.messForwardText.setVisibility(View.VISIBLE);
                }

                // Media type 0 labels the menu's second action "copy", and any other mediaType labels it
                // "album". Both branches then open the same menu and record the position.
                if (entry.mediaType == 0)
                {
                    owner.messCopy.setImageResource(R.drawable.mess_copy);
                    owner.messCopyText.setText(owner.getResources().getString(R.string.mess_copy));
                    owner.animator.show(owner.messMenu);
                    owner.messMenuCover.setVisibility(View.VISIBLE);
                    owner.selectedIndex = position;
                }
                else
                {
                    owner.messCopy.setImageResource(R.drawable.mess_album);
                    owner.messCopyText.setText(owner.getResources().getString(R.string.mess_album));
                    owner.animator.show(owner.messMenu);
                    owner.messMenuCover.setVisibility(View.VISIBLE);
                    owner.selectedIndex = position;
                }
            } else if (swipeListener.direction.compareTo(GroupConversationActivity.SwipeDirection.RL) == 0) {
                owner.showDeliveryDetails(owner.messages.get(position).items);
            }
        }
        // Returning true in every branch marks the long press as handled, so the list does not
        // also treat it as a click.
        return true;
    }
}
