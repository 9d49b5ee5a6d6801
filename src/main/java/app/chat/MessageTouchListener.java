package app.chat;

import android.view.View;
import android.widget.Button;

/** A row of the Messages tab: a tap opens the conversation, a swipe shows or hides its delete button. */
final class MessageTouchListener extends SwipeRowTouchListener {
    private ConversationListAdapter adapter;
    private Button button;
    private int position;

    /**
     * The position is fixed at creation, so a row reused for another position needs a new
     * listener.
     */
    MessageTouchListener(ConversationListAdapter adapter, Button button, int position) {
        this.adapter = adapter;
        this.button = button;
        this.position = position;
    }

    @Override
    public final void show() {
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hide() {
        button.setVisibility(View.GONE);
    }

    @Override
    public final void dispatch() {
        // Opens through the adapter's listener with the position given at creation.
        adapter.listener.onItemClicked(position);
    }
}
