/*
 * Long-press handler for the conversation list. It either opens the per-message action menu or,
 * during a right-to-left swipe, shows the pressed message's timing. Before showing the menu it
 * reads the host activity's message at the pressed position and sets the forward, album,
 * acknowledge and flag controls to match that entry. It records the position in the host's
 * selectedIndex.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

import com.vallerio.pqchat.R;

final class ChatMessageLongClickListener implements AdapterView.OnItemLongClickListener {
    private ConversationActivity host;
    private ConversationActivity.SwipeTouchListener mode;

    ChatMessageLongClickListener(ConversationActivity conversationActivity, ConversationActivity.SwipeTouchListener swipeTouchListener) {
        this.host = conversationActivity;
        this.mode = swipeTouchListener;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        // While disconnected the long press does nothing, but it is still consumed.
        if (this.host.connected) {
            boolean swiping;
            // Any direction other than None means the press came during a swipe, so the menu path
            // is skipped.
            if (this.mode.direction != ConversationActivity.SwipeDirection.None) {
                swiping = true;
            } else {
                swiping = false;
            }
            if (!swiping) {
                CacheEntry entry = this.host.messages.get(i);
                // An entry with expiry set has its forward and album actions hidden; -1
                // shows them.
                if (entry.expiry != -1L) {
                    this.host.forwardButton.setVisibility(View.INVISIBLE);
                    this.host.forwardTextButton.setVisibility(View.INVISIBLE);
                    this.host.albumButton.setVisibility(View.INVISIBLE);
                    this.host.albumTextButton.setVisibility(View.INVISIBLE);
                } else {
                    this.host.forwardButton.setVisibility(View.VISIBLE);
                    this.host.forwardTextButton.setVisibility(View.VISIBLE);
                    // Album buttons show for the media saveMediaToAlbum exports: media types 1 to 4.
                    if (entry.mediaType <= 0 || entry.mediaType >= 5) {
                        this.host.albumButton.setVisibility(View.INVISIBLE);
                        this.host.albumTextButton.setVisibility(View.INVISIBLE);
                    } else {
                        this.host.albumButton.setVisibility(View.VISIBLE);
                        this.host.albumTextButton.setVisibility(View.VISIBLE);
                    }
                }
                // Kind 1 hides the acknowledge action and kind 0 shows it. An entry of any other
                // kind still has its forward, album and flag controls updated, but the menu stays
                // closed and selectedIndex is unchanged.
                if (entry.kind == 1) {
                    this.host.acknowButton.setVisibility(View.INVISIBLE);
                    this.host.acknowTextButton.setVisibility(View.INVISIBLE);
                    this.host.animator.show((View) this.host.menuView);
                    this.host.menuCover.setVisibility(View.VISIBLE);
                    this.host.selectedIndex = i;
                } else if (entry.kind == 0) {
                    this.host.acknowButton.setVisibility(View.VISIBLE);
                    this.host.acknowTextButton.setVisibility(View.VISIBLE);
                    this.host.animator.show((View) this.host.menuView);
                    this.host.menuCover.setVisibility(View.VISIBLE);
                    this.host.selectedIndex = i;
                }
                // The flag icon shows the action to take: flag when flag is 0, unflag otherwise.
                if (entry.flag == 0) {
                    this.host.flagButton.setImageResource(R.drawable.mess_flag);
                } else {
                    this.host.flagButton.setImageResource(R.drawable.mess_unflag);
                }
            } else if (this.mode.direction.compareTo(ConversationActivity.SwipeDirection.RL) == 0) {
                ConversationActivity.showMessageTiming(this.host, this.host.messages.get(i).timeId);
            }
        }
        // Returning true consumes the long press on every path, including the disconnected one.
        return true;
    }
}
