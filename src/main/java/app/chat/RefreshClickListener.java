package app.chat;

import android.view.View;

/**
 * The locker menu's copy button: copies the selected text.
 */
final class RefreshClickListener implements View.OnClickListener {

    private ChatFragment owner;

    RefreshClickListener ( ChatFragment parent ){
        owner = parent;
    }

    @Override
    public void onClick(View view) {
        ChatFragment.copySelectedMessage(owner);
    }
}
