package app.chat;

/**
 * Told when a group was stored from the server's data (XmppManager.GroupCreateTask), off the UI
 * thread.
 */
public interface GroupListener {
    /**
     * This is called off the UI thread, so implementations must post to the UI thread before
     * touching views.
     */
    void onChanged();
}
