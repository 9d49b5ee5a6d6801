package app.chat;

/**
 * Runs a moment after the new room got its subject and configuration: stores the group and sends
 * the invitations with the encoded subject.
 */
final class GroupSubjectTask implements Runnable {
    private GroupActivity.GroupMessageSender sender;
    private String subject;

    GroupSubjectTask(GroupActivity.GroupMessageSender sender, String subject) {
        this.sender = sender;
        this.subject = subject;
    }

    @Override
    public final void run() {
        // The subject goes to saveGroup exactly as given; this task does no encoding of its own.
        sender.saveGroup(subject);
    }
}
