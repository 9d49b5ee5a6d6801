package app.chat;

import android.content.Intent;

/** The buddy chosen for a new message: its conversation opens. */
final class ComposeDialogListener implements BuddyPickerDialog.LoginCallback {
    private MessagesFragment fragment;

    ComposeDialogListener(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(String login) {
        // The intent is built on the fragment's context but started by the fragment.
        Intent intent = new Intent(fragment.context, ConversationActivity.class);
        // The login goes in as chosen; it is not cut to a bare name.
        intent.putExtra("login", login);
        fragment.startActivity(intent);
    }

    // The compose dialog shows no extra action.
    @Override
    public final void onActionPerformed() {
    }
}
