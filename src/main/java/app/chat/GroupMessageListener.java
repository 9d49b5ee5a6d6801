package app.chat;

public final class GroupMessageListener implements MediaCapture.Listener {
    ConversationActivity activity;

    public GroupMessageListener() {
    }

    GroupMessageListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImageDone(CacheEntry t) {
        if (t != null) {
            // Width -1 marks a failed image: its pending row is dropped by matching URL, and
            // nothing is shown.
            if (t.width == -1) {
                int remove = -1;
                for (int i = 0; i < this.activity.messages.size(); i++) {
                    if (((CacheEntry) this.activity.messages.get(i)).url != null && ((CacheEntry) this.activity.messages.get(i)).url.compareTo(t.url) == 0) {
                        remove = i;
                        break;
                    }
                }
                if (remove != -1) {
                    this.activity.messages.remove(remove);
                }
                return;
            }
            ConversationActivity host = this.activity;
            ConversationActivity.replaceMessage(host, t);
        }
    }

    @Override
    public final void onError(int code, String description) {
        // Transfer callbacks may arrive off the UI thread, so the error display is posted to it.
        this.activity.runOnUiThread(new TransferErrorNotifier(this, code, description));
    }

    @Override
    public final void onUploadDone(CacheEntry t) {
        ConversationActivity host = this.activity;
        ConversationActivity.replaceMessage(host, t);
    }

    @Override
    public final void onFileSent(CacheEntry t) {
        // Width -2 marks a file whose pending row should go; the last URL match, compared ignoring
        // case, is removed and the list refreshed.
        if (t.width == -2) {
            int remove = -1;
            for (int i = 0; i < this.activity.messages.size(); i++) {
                if (((CacheEntry) this.activity.messages.get(i)).url != null && ((CacheEntry) this.activity.messages.get(i)).url.compareToIgnoreCase(t.url) == 0) {
                    remove = i;
                }
            }
            if (remove != -1) {
                this.activity.messages.remove(remove);
                this.activity.messageAdapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        ConversationActivity host = this.activity;
        ConversationActivity.replaceMessage(host, t);
    }

    @Override
    public final void onVideoReady(CacheEntry t) {
        ConversationActivity host = this.activity;
        ConversationActivity.replaceMessage(host, t);
    }
}
