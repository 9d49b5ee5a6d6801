/*
 * Sends the contact an XMPP composing chat state on the first text change of a typing burst and
 * schedules PausedStateTask for five seconds later. That task sends paused and clears composing.
 * The composing flag is shared with the task, so further changes in the same burst send nothing
 * until the task has run.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

final class TypingWatcher implements TextWatcher {
    final ConversationActivity owner;
    /**
     * Package-private so that PausedStateTask can reset it after it sends paused.
     */
    boolean composing;
    private Timer timer;

    TypingWatcher(ConversationActivity activity) {
        owner = activity;
        composing = false;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // The connection is checked for null before isConnected is called, so typing before a
        // connection exists sends nothing and does not start a burst.
        if (!composing && XmppManager.getInstance().connection != null && XmppManager.getInstance().connection.isConnected()) {
            Message message = new Message();
            message.addExtension(new ChatStateExtension(ChatState.composing));
            message.setTo(owner.contact.username + "@" + Profile.getInstance().getDomain());
            message.setType(Message.Type.chat);
            XmppManager.sendPacket(message);

            composing = true;
            // Each burst's Timer replaces the last one's, which is cancelled so that its thread ends.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // The pause falls 5000 ms after the burst's first change, not its last. Changes at 0 s
            // and at 4 s belong to one burst, which sends paused at 5 s.
            timer.schedule(new PausedStateTask(this), 5000L);
        }
    }
}
