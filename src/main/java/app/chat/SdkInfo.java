/*
 * Static device helpers sit beside the group screen's member-change callbacks. getSdkVersion reads
 * the SDK level by reflection and falls back to parsing the older string field, and
 * getDropboxServiceName reads a Context constant reflectively. Member events for the group's own
 * id start a task on the owning screen, and the two room callbacks route through those events.
 */
package app.chat;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

import app.chat.GroupActivity.MemberChangeListener;

public final class SdkInfo implements MemberChangeListener
{
    private GroupActivity owner;

    public SdkInfo()
    {
    }

    SdkInfo(GroupActivity groupActivity)
    {
        owner = groupActivity;
    }

    public static int getSdkVersion()
    {
        int ver;

        try
        {
            // Any reflection failure falls back to parsing the SDK string, e.g. "3" gives 3.
            ver = Build.VERSION.class.getField("SDK_INT").getInt(null);
        }
        catch (SecurityException e)
        {
            ver = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (NoSuchFieldException e)
        {
            ver = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (IllegalArgumentException e)
        {
            ver = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (IllegalAccessException e)
        {
            ver = Integer.parseInt(Build.VERSION.SDK);
        }

        return ver;
    }

    public static String getDropboxServiceName() throws IllegalAccessException, NoSuchFieldException
    {
        String result = null;
        // getField throws NoSuchFieldException when the constant is missing, and that exception
        // goes to the caller.
        Field field = Context.class.getField("DROPBOX_SERVICE");

        if (field != null)
        {
            result = (String) field.get(null);
        }

        return result;
    }

    @Override
    public final void onMemberAdded(String pqid)
    {
        // Only events for the group's own jid start a task; any other id is ignored.
        if (owner.isGroupJid(pqid))
        {
            // Each event builds a new PresenceSender inner object of the owner screen and executes
            // it.
            owner.new PresenceSender().execute();
        }
    }

    @Override
    public final void onMemberRemoved(String pqid)
    {
        if (owner.isGroupJid(pqid))
        {
            owner.new GroupMessageSender().execute();
        }
    }

    /**
     * The disco#info query for the new group's id found no room (ConferenceErrorListener): the
     * owner's presence creates it.
     */
    public final void onRoomMissing(String roomJid)
    {
        // Reuses the member-added path, so the same group-id check applies.
        onMemberAdded(roomJid);
    }

    /**
     * The room answered the owner's presence with status 201, created (PresenceListener): the
     * subject and the configuration follow.
     */
    public final void handlePresence(String roomJid)
    {
        // Reuses the member-removed path, so the same group-id check decides whether
        // GroupMessageSender runs.
        onMemberRemoved(roomJid);
    }
}
