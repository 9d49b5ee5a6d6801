package app.chat;

import android.os.AsyncTask;

/**
 * Saves the attempt counter, then starts saving the key with the entered PIN on the thread pool.
 */
final class UploadRunnable implements Runnable
{
	private PinPadView.VerifyPinTask wrapper;

	UploadRunnable(PinPadView.VerifyPinTask task)
	{
		this.wrapper = task;
		return;
	}

	@Override
	public final void run()
	{
		// The attempt count is stored under key "e7" before the upload starts.
		CacheEntry.putStoredInt(this.wrapper.pinPad.context, "e7", this.wrapper.pinPad.attempts);
		// The entered text is captured into the argument array here, before clearEntry runs on the
		// next line.
		this.wrapper.pinPad.new SaveKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.wrapper.pinPad.entered});
		this.wrapper.pinPad.clearEntry();
	}
}
