package app.chat;

import android.content.Intent;

/**
 * Forwards the selected locker entry to the buddy picked: the buddy's conversation opens with the
 * entry's text, media type and file ("d4", "d5", "d6"), which it sends.
 */
final class LockerForwardListener implements BuddyPickerDialog.LoginCallback {
    private LockerFragment fragment;

    LockerForwardListener(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(String login) {
        // The selection may have been cleared, or the entry deleted, while the picker was open.
        // Then nothing is forwarded.
        if (fragment.selectedIndex < 0 || fragment.selectedIndex >= fragment.messages.size()) {
            return;
        }
        CacheEntry entry = fragment.messages.get(fragment.selectedIndex);
        Intent intent = new Intent(fragment.activity, ConversationActivity.class);
        // d4 carries the text, d5 the media kind and d6 the stored file name (serverId). A text
        // has no serverId, so d6 may be null.
        intent.putExtra("login", login);
        intent.putExtra("d4", entry.text);
        intent.putExtra("d5", entry.mediaType);
        intent.putExtra("d6", entry.serverId);
        fragment.startActivity(intent);
    }

    /** The locker's picker offers no second action (the entry is in the locker already). */
    @Override
    public final void onActionPerformed() {
    }
}
