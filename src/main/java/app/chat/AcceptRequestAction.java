package app.chat;

/**
 * Accepting a buddy request: approves the requester's subscription (SubscriptionAcceptor, which
 * also starts the key exchange) and subscribes back (AddBuddyTask), so that both sides are
 * subscribed ("both"), which the privacy list needs for chat messages. Each half is retried until
 * done.
 */
final class AcceptRequestAction implements XmppManager.Dispatchable {
    private final SubscriptionAcceptor approval;
    private final AddBuddyTask subscription;
    /**
     * True only while run() is executing; isRunning() reports it.
     */
    private Boolean running = false;

    AcceptRequestAction(Contact contact) {
        this.approval = new SubscriptionAcceptor(contact);
        this.subscription = new AddBuddyTask(contact.username);
    }

    @Override
    public final Boolean isFinished() {
        // Done only when both halves are, so a half that fails keeps the action pending for a
        // later run.
        return approval.isFinished() && subscription.isFinished();
    }

    @Override
    public final Boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        if (!approval.isFinished()) {
            approval.run();
        }
        // Subscribing back waits for the approval. If the approval is still unfinished, this run
        // stops there and the next run retries it.
        if (approval.isFinished() && !subscription.isFinished()) {
            subscription.run();
        }
        running = false;
    }
}
