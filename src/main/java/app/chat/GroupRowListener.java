/*
 * Handles actions on a group row, looking the group up by its position in the fragment's groups
 * list. Leaving opens a confirmation dialog, and opening starts the group conversation for a
 * result.
 */
package app.chat;

import android.content.Intent;

final class GroupRowListener implements GroupListAdapter.OnGroupActionListener {
    final GroupListFragment fragment;

    GroupRowListener(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGroupExit(int index) {
        GroupInfo group = (GroupInfo) this.fragment.groups.get(index);
        // Owners get dialog kind 1 with OwnerGroupDialogListener, other members kind 0 with
        // MemberGroupDialogListener; both listeners receive the group.
        if (group.isOwner) {
            DeleteMessageDialog dialog = new DeleteMessageDialog(this.fragment.activity, 1);
            dialog.listener = new OwnerGroupDialogListener(this, group);
            dialog.show();
            return;
        }
        DeleteMessageDialog dialog = new DeleteMessageDialog(this.fragment.activity, 0);
        dialog.listener = new MemberGroupDialogListener(this, group);
        dialog.show();
    }

    @Override
    public final void onGroupOpen(int index) {
        Intent intent = new Intent(this.fragment.context, GroupConversationActivity.class);
        intent.putExtra("login", ((GroupInfo) this.fragment.groups.get(index)).pqid);
        intent.putExtra("subject", ((GroupInfo) this.fragment.groups.get(index)).subject);
        intent.putExtra("isActive", ((GroupInfo) this.fragment.groups.get(index)).active);
        // Request code 4202 makes GroupListFragment reload the list when the conversation returns
        // RESULT_OK.
        this.fragment.startForResult(intent, 4202);
    }
}
