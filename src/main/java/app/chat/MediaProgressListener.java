package app.chat;

final class MediaProgressListener implements ProgressListener
{

    private MediaCapture.VideoThumbTask owner;

    MediaProgressListener(MediaCapture.VideoThumbTask videoThumbTask)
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
            owner.mediaCapture.listener.showProgress(p, owner.media.serverId);
        }
    }
}
