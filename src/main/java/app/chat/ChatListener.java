package app.chat;

/**
 * Passes finished media capture results to the chat's media queue.
 */
final class ChatListener implements MediaCapture.Listener {

    private ChatFragment chat;

    ChatListener( ChatFragment parent ) {
        chat = parent;
    }

    @Override
    public void onError(int errorCode, String message) {
    }

    @Override
    public void onImageDone(CacheEntry file) {
        if (file != null) {
            chat.addMediaToQueue(file);
        }
    }

    @Override
    public void onFileSent(CacheEntry file) {
        if (file != null) {
            // width -2 marks a finished send, whose matching message is removed rather than
            // queued.
            if (file.width == -2) {

                int uid = -1;
                // URLs are matched ignoring case; when several match, the last one is removed.
                for (int i = 0; i < chat.messages.size(); i++) {
                    if (chat.messages.get(i).url != null && chat.messages.get(i).url.compareToIgnoreCase(file.url) == 0) {
                        uid = i;
                    }
                }
                if (uid > -1) {
                    chat.messages.remove(uid);
                    chat.adapter.notifyDataSetChanged();
                }
            } else {
                chat.addMediaToQueue(file);
            }
        }
    }

    @Override
    public void onVideoReady(CacheEntry file) {
        // Unlike the other callbacks, these pass null through to addMediaToQueue.
        chat.addMediaToQueue(file);
    }

    @Override
    public void onUploadDone(CacheEntry file) {
        chat.addMediaToQueue(file);
    }
}
