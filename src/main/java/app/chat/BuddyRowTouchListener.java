/*
 * Links a swipe gesture on a buddy row to that row's action button and to the adapter's listener.
 * hide and show toggle the button's visibility, and dispatch passes the contact to the adapter's
 * listener according to the contact's request state.
 */
package app.chat;

import android.view.View;
import android.widget.Button;

final class BuddyRowTouchListener extends SwipeRowTouchListener {
    private BuddyAdapter adapter;
    private Button button;
    private Contact contact;

    BuddyRowTouchListener(BuddyAdapter adapter, Button button, Contact contact) {
        this.adapter = adapter;
        this.button = button;
        this.contact = contact;
    }

    @Override
    public final void hide() {
        // Gone, so the button takes up no layout space.
        this.button.setVisibility(View.GONE);
    }

    @Override
    public final void show() {
        this.button.setVisibility(View.VISIBLE);
    }

    @Override
    public final void dispatch() {
        // Nothing is sent when the adapter has no listener, or when the request state is neither
        // ACCEPTED nor RECEIVED.
        if (this.adapter.listener != null) {
            if (this.contact.requestState == Contact.RequestState.ACCEPTED) {
                this.adapter.listener.accept(this.contact);
            } else if (this.contact.requestState == Contact.RequestState.RECEIVED) {
                this.adapter.listener.receive(this.contact);
            }
        }
    }
}
