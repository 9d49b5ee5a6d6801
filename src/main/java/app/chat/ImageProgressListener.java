package app.chat;

/** Hands an image upload's progress to the capture listener, keyed by the image's id. */
final class ImageProgressListener implements ProgressListener {
    private MediaCapture.ImageTask task;

    ImageProgressListener(MediaCapture.ImageTask task) {
        this.task = task;
    }

    @Override
    public final void onProgress(int bytes) {
        MediaCapture capture = task.mediaCapture;
        // With no listener set, progress reports are dropped, not queued.
        if (capture.listener != null) {
            capture.listener.showProgress(bytes, task.media.serverId);
        }
    }
}
