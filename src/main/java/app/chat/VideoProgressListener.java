/*
 * Progress callback for a video task. Each progress report goes to the capture's listener, when
 * one is set, together with the media's server id; start reports are ignored.
 */
package app.chat;

final class VideoProgressListener implements ProgressListener
{

    private MediaCapture.VideoTask task;

    VideoProgressListener(MediaCapture.VideoTask task)
    {
        this.task = task;
    }

    @Override
    public final void onStarted(int size)
    {
    }

    @Override
    public final void onProgress(int bytes)
    {
        // The listener is checked on every report, so it may be set or cleared while the transfer
        // runs.
        if (task.mediaCapture.listener != null)
        {
            task.mediaCapture.listener.showProgress(bytes, task.media.serverId);
        }
    }
}
