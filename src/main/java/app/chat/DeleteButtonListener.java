/*
 * Forwards a tap to the adapter's listener with the row position fixed when the listener is made.
 */
package app.chat;

import android.view.View;

/** A row's delete button on the Messages tab. */
final class DeleteButtonListener implements View.OnClickListener {
    private ConversationListAdapter adapter;
    /**
     * onDeleteClicked looks this index up in fragment.messages, so it must still match that list.
     */
    private int position;

    DeleteButtonListener(ConversationListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        adapter.listener.onDeleteClicked(position);
    }
}
