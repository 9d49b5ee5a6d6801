package app.chat;

/** Hands an image upload's progress to the capture listener, keyed by the image's id. */
final class ImageCallback implements ProgressListener {
    private MediaCapture.ImageTask owner;

    ImageCallback(MediaCapture.ImageTask task) {
        this.owner = task;
    }

    @Override
    public final void onProgress(int bytes) {
        MediaCapture capture = owner.mediaCapture;
        if (capture.listener != null) {
            capture.listener.showProgress(bytes, owner.media.serverId);
        }
    }
}
