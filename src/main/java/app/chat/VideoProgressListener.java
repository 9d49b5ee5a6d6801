package app.chat;

final class VideoProgressListener implements ProgressListener
{

    private MediaCapture.VideoTask owner;

    VideoProgressListener(MediaCapture.VideoTask videoThumbTask)
    {
        owner = videoThumbTask;
    }

    @Override
    public final void onStarted(int size)
    {
    }

    @Override
    public final void onProgress(int p)
    {
        if (owner.mediaCapture.listener != null)
        {
            owner.mediaCapture.listener.showProgress(p, owner.media.url);
        }
    }
}
