package app.chat;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Shows the buddy's chat state under the name while it is "composing"; any other state brings the
 * presence back.
 */
final class ChatStateRunnable implements Runnable {
    private ConversationActivity owner;
    private String from;
    private ChatState state;

    ChatStateRunnable(ConversationActivity activity, String from, ChatState state) {
        this.owner = activity;
        this.from = from;
        this.state = state;
    }

    @Override
    public final void run() {
        // Only the open chat's buddy counts; from is the bare "user@domain".
        if (owner.contact == null || from == null || !from.toLowerCase().startsWith(owner.contact.username.toLowerCase() + "@")) {
            return;
        }
        // Every other state (paused, active, inactive, gone) restores the presence line through
        // refresh.
        if (state == ChatState.composing) {
            owner.receiverStatusView.setText(owner.getString(com.vallerio.pqchat.R.string.typing));
        } else {
            owner.refresh();
        }
    }
}
