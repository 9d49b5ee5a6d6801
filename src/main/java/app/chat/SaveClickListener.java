package app.chat;

import android.view.View;

/**
 * The locker's Save button: keeps the typed note as a locker entry and empties the field.
 */
final class SaveClickListener implements View.OnClickListener {
    private LockerFragment fragment;

    SaveClickListener(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        String text = fragment.messageInput.getText().toString();
        // Nothing happens on empty text or before the message list exists. In that case the typed
        // text stays in the field.
        if (text.length() > 0 && fragment.messages != null) {
            fragment.messageInput.setText("");
            LockerFragment.addTextMessage(fragment, text);
        }
    }
}
