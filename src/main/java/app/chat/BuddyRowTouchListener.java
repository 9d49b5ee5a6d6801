package app.chat;

import android.widget.Button;

/**
 * Binds a button's visibility and click action to one contact's request state in BuddyAdapter.
 */
final class BuddyRowTouchListener extends SwipeRowTouchListener {
    private BuddyAdapter host;
    private Button button;
    private Contact transfer;

    BuddyRowTouchListener(BuddyAdapter host, Button button, Contact transfer) {
        this.host = host;
        this.button = button;
        this.transfer = transfer;
    }

    @Override // app.chat.SwipeRowTouchListener
    public final void hide() {
        // 8 is View.GONE, so the button takes up no layout space.
        this.button.setVisibility(8);
    }

    @Override // app.chat.SwipeRowTouchListener
    public final void show() {
        // 0 is View.VISIBLE.
        this.button.setVisibility(0);
    }

    @Override // app.chat.SwipeRowTouchListener
    public final void dispatch() {
        // Does nothing without a listener, and also nothing for request states other than ACCEPTED
        // or RECEIVED.
        if (this.host.listener != null) {
            if (this.transfer.requestState == Contact.RequestState.ACCEPTED) {
                this.host.listener.accept(this.transfer);
            } else if (this.transfer.requestState == Contact.RequestState.RECEIVED) {
                this.host.listener.receive(this.transfer);
            }
        }
    }
}
