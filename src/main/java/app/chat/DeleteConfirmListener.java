/*
 * Confirmation callback for removing a buddy: it queues a ContactRemover task for the activity's
 * buddy, deletes that buddy's conversation messages by username, then closes the activity.
 */
package app.chat;

public final class DeleteConfirmListener implements QuestionDialog.ConfirmCallback {
    private BuddyInfoActivity activity;

    public DeleteConfirmListener() {
    }

    DeleteConfirmListener(BuddyInfoActivity buddyInfoActivity) {
        this.activity = buddyInfoActivity;
    }

    @Override
    public final void onConfirm() {
        XmppManager.enqueueTask(new ContactRemover(this.activity.buddy));
        ConversationActivity.deleteMessagesFrom(this.activity.buddy.username);
        this.activity.finish();
    }
}
