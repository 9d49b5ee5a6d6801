package app.chat;

/**
 * Shows a group just (re)loaded from the group table: its subject, members and picture in the
 * title bar, the input footer as far as the group is still active, and the message list.
 */
final class GroupRefreshRunnable implements Runnable {
    private GroupConversationActivity activity;

    GroupRefreshRunnable(GroupConversationActivity activity) {
        this.activity = activity;
    }

    /**
     * This must run on the UI thread, because every step touches views or the adapter.
     */
    @Override
    public final void run() {
        GroupInfo group = activity.groupInfo;
        // The delivery panel keeps its own title while it is open.
        if (activity.timingView.getVisibility() != android.view.View.VISIBLE) {
            activity.groupName.setText(group.subject);
        }
        // Member names are joined with ", ", for example "A, B, C".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < group.members.size(); i++) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(group.members.get(i).displayName);
        }
        activity.groupMembers.setText(names.toString());
        // Without a photo, the title bar keeps the previous picture.
        if (group.photo != null) {
            activity.photo.setImageBitmap(group.photo);
        }
        activity.updateFooter();
        activity.messageAdapter.setMessages(activity.messages);
        activity.messageAdapter.notifyDataSetChanged();
    }
}
