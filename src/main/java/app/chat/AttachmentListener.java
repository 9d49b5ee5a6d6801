package app.chat;

/**
 * Media sent from a group conversation: the finished entry takes the place of its placeholder
 * (matched by server id); a failed image (mediaType -1) or a dropped recording (mediaType -2) only takes the
 * placeholder off the list.
 */
final class AttachmentListener implements MediaCapture.Listener {
    private GroupConversationActivity activity;

    AttachmentListener(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImageDone(CacheEntry entry) {
        show(entry);
    }

    @Override
    public final void onVideoReady(CacheEntry entry) {
        show(entry);
    }

    @Override
    public final void onUploadDone(CacheEntry entry) {
        show(entry);
    }

    @Override
    public final void onFileSent(CacheEntry entry) {
        show(entry);
    }

    @Override
    public final void onError(int code, String error) {
        // An error carries no entry, so the placeholder is removed by its error text on the UI
        // thread.
        activity.runOnUiThread(new RemoveMessageRunnable(activity, error));
    }

    private void show(CacheEntry entry) {
        if (entry == null) {
            return;
        }
        // Negative media types are the failure markers described above, so they are dropped
        // instead of shown.
        if (entry.mediaType < 0) {
            // replaceMessage drops an entry whose rowId is -1 without adding it back.
            entry.rowId = -1;
        }
        activity.replaceMessage(entry);
    }
}
