/*
 * Adds an account to the XMPP roster and sends it a subscribe presence, as a Dispatchable whose
 * run can be called again after a partial failure. The Boolean flags keep progress between calls:
 * a roster entry once added is not added again, and finished is set only after the presence packet
 * goes out, which is also when an UploadAuthKeyTask starts on the thread pool. isRunning and
 * isFinished expose busy and finished so a caller can poll them.
 */
package app.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.packet.Presence;

public final class AddBuddyTask implements XmppManager.Dispatchable
{
    private String accountName;
    private Boolean busy;
    private Boolean finished;
    private Boolean subscribed;
    private Boolean subscribeSent;

    public AddBuddyTask(String accountName)
    {
        busy = Boolean.valueOf(false);
        finished = Boolean.valueOf(false);
        subscribed = Boolean.valueOf(false);
        subscribeSent = Boolean.valueOf(false);
        this.accountName = accountName;
    }

    public final Boolean isRunning()
    {
        return busy;
    }

    public final Boolean isFinished()
    {
        return finished;
    }

    public final void run()
    {
        try
        {
            busy = Boolean.valueOf(true);
            // Once finished is set, later run calls skip all network work.
            if (!finished.booleanValue())
            {
                Object config;
                try
                {
                    // Gets a configuration object from a static method by reflection; rethrowing
                    // getCause lets the invoked method's own exception escape run.
                    config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                }
                catch (Throwable e)
                {
                    throw e.getCause();
                }
                String host;
                try
                {
                    host = (String)Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(config, null);
                }
                catch (Throwable e)
                {
                    throw e.getCause();
                }
                // The address joins the account name and the host read from that object, for
                // example bob, then @, then the host.
                String jid = accountName + "@" + host;
                // If the roster add succeeded on an earlier call but the presence send failed,
                // this call skips the add and only retries the send.
                if (!subscribed.booleanValue())
                {
                    subscribed = Boolean.valueOf(XmppManager.addRosterEntry(jid));
                }
                if (subscribed.booleanValue())
                {
                    Presence presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.subscribe);
                    presence.setTo(jid);
                    if (XmppManager.sendPacket(presence))
                    {
                        new UploadAuthKeyTask(accountName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        subscribeSent = Boolean.valueOf(true);
                    }
                }
                if (subscribeSent.booleanValue())
                {
                    finished = Boolean.valueOf(true);
                }
            }
            busy = Boolean.valueOf(false);
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
