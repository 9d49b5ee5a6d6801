package app.chat;

final class MediaProgressListener implements ProgressListener
{

    private VideoThumbTask owner;

    MediaProgressListener(VideoThumbTask videoThumbTask)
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
            owner.mediaCapture.listener.onProgress(p, owner.media.key);
        }
    }
}
