package app.chat;

import android.content.Context;
import android.content.Intent;

import com.vallerio.pqchat.R;
import com.vallerio.pqchat.messages.UserMessage;

/**
 * Row actions of the Messages tab: open a conversation, delete one. A 1:1 conversation is deleted at
 * once; a group one asks whether to delete only the messages or also the group (deleted for all by
 * its owner, left by a member).
 */
final class ConversationRowListener implements DeleteMessageDialog.DeleteListener {
    private MessagesFragment fragment;
    private Context context;
    /**
     * The group conversation the open dialog is about. onDeleteLocal and onDeleteAll both act on
     * it.
     */
    private UserMessage pending;

    ConversationRowListener(MessagesFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    final void onItemClicked(int position) {
        UserMessage message = fragment.messages.get(position);
        Intent intent;
        // A null groupid marks a 1:1 conversation, which is opened by login. A group conversation
        // is opened by its id, with its subject and active flag.
        if (message.groupid == null) {
            intent = new Intent(context, ConversationActivity.class);
            intent.putExtra("login", message.login);
        } else {
            intent = new Intent(context, GroupConversationActivity.class);
            intent.putExtra("login", message.groupid);
            intent.putExtra("subject", message.name);
            intent.putExtra("isActive", message.isActive);
        }
        fragment.startActivity(intent);
    }

    final void onDeleteClicked(int position) {
        UserMessage message = fragment.messages.get(position);
        if (message.groupid == null) {
            fragment.new DeleteUserMessagesTask(message).execute(new Object[0]);
            return;
        }
        pending = message;
        // The owner is offered deleting the group for everyone. A member is offered leaving it.
        int all = message.isOwner ? R.string.delete_group_for_all : R.string.exit_group;
        DeleteMessageDialog dialog = new DeleteMessageDialog(context, context.getString(all));
        dialog.listener = this;
        dialog.show();
    }

    @Override
    public final void onDeleteLocal() {
        // Argument 0 is the messages-only choice, and 1 is the delete-or-leave-group choice.
        fragment.new DeleteMessagesTask(pending).execute(new Integer[] {0});
    }

    @Override
    public final void onDeleteAll() {
        fragment.new DeleteMessagesTask(pending).execute(new Integer[] {1});
    }
}
