/*
 * Starts a PinActivity KeyPairTask for the owner on the shared thread pool, with key as its only
 * argument.
 */
package app.chat;

import android.os.AsyncTask;

final class ExecuteTaskRunnable implements Runnable
{
    private PinActivity owner;
    private String key;

    ExecuteTaskRunnable(PinActivity owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    public final void run()
    {
        owner.new KeyPairTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
            key
        });
    }
}
