package app.chat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Ends a voice recording shortly after the button is let go. A cancelled recording is deleted; one
 * under a second is deleted too and its entry taken off the list (mediaType -2). Otherwise the file is
 * encrypted, uploaded and announced by MediaCapture.SendTask.
 */
final class StopRecordingTask implements Runnable {
    private MediaCapture capture;
    private boolean cancel;
    private CacheEntry entry;
    private String[] recipients;

    StopRecordingTask(MediaCapture capture, boolean cancel, CacheEntry entry, String[] recipients) {
        this.capture = capture;
        this.cancel = cancel;
        this.entry = entry;
        this.recipients = recipients;
    }

    @Override
    public final void run() {
        // Read before the ticker is removed; zero whole seconds counts as too short.
        boolean tooShort = capture.elapsedSeconds == 0;
        capture.handler.removeCallbacks(capture.ticker);
        capture.recording = false;
        if (capture.recorder != null) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid audio was recorded.
                // The recorder is released either way.
                capture.recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any sample was taken: nothing usable was written.
                tooShort = true;
            }
            capture.recorder.release();
            capture.recorder = null;
        }
        if (capture.statusView != null) {
            capture.statusView.setText("");
        }
        String path = capture.outputPath;
        // With no entry, the file is deleted silently. The listener hears only about an existing
        // entry.
        if (cancel || tooShort || entry == null) {
            if (path != null) {
                AppUtils.eraseFile(new File(path));
            }
            if (entry != null && capture.listener != null) {
                entry.mediaType = -2;
                capture.listener.onFileSent(entry);
            }
            return;
        }
        // The thread pool lets the upload run beside other AsyncTasks instead of queuing behind
        // them.
        capture.new SendTask(entry, recipients).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
}
