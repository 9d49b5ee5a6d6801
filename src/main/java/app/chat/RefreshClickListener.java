package app.chat;

import android.view.View;

/**
 * Refresh button handler that asks the chat for more messages.
 */
final class RefreshClickListener implements View.OnClickListener {

    private ChatFragment owner;

    RefreshClickListener ( ChatFragment parent ){
        owner = parent;
    }

    @Override
    public void onClick(View view) {
        owner.fetchMoreMessages();
    }
}
