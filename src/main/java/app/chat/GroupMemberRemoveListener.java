/*
 * Member-list row actions for the group screen, plus a static report of device features. A removal
 * edits the screen's members list in place, hands the same list to the adapter and resizes the
 * list view; onAddAsBuddy does nothing.
 */
package app.chat;

import android.app.Application;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import app.chat.GroupMemberAdapter.MemberActionListener;

/**
 * The row button of GroupActivity's member list: takes that member off the new group (never the
 * user at 0). Also lists the device's features for a crash report (getAvailableFeatures).
 */
public final class GroupMemberRemoveListener implements MemberActionListener
{
    private GroupActivity owner;

    GroupMemberRemoveListener()
    {
    }

    /**
     * Features are read by reflection, so this code needs no direct reference to
     * getSystemAvailableFeatures; below SDK level 5 a fixed message is returned.
     */
    public static String getAvailableFeatures(Application application)
    {
        if (SdkInfo.getSdkVersion() < 5)
        {
            return "Data available only with API Level >= 5";
        }
        else
        {
            final StringBuilder builder = new StringBuilder();

            try
            {
                final PackageManager manager = application.getPackageManager();
                Method getSystemAvailableFeatures = PackageManager.class.getMethod("getSystemAvailableFeatures");
                final Object[] features = (Object[]) getSystemAvailableFeatures.invoke(manager);

                for (int z = 0, z2 = features.length; z < z2; z++)
                {
                    final Object feature = features[z];
                    // A feature with no name is reported by its GL ES version instead.
                    final String featureName = (String) feature.getClass().getField("name").get(feature);

                    if (featureName != null)
                    {
                        builder.append(featureName);
                    }
                    else
                    {
                        final String glEsVersion = (String) feature.getClass().getMethod("getGlEsVersion").invoke(feature);

                        builder.append("glEsVersion = ").append(glEsVersion);
                    }

                    // Each feature gets one line, e.g. two features give 'name1\nname2\n'.
                    builder.append("\n");
                }
            }
            catch (Throwable e)
            {
                // Any failure ends the list: lines already built stay and are followed by the
                // error message.
                builder.append("Could not retrieve data: " + e.getMessage());
            }

            return builder.toString();
        }
    }

    GroupMemberRemoveListener(GroupActivity groupActivity)
    {
        owner = groupActivity;
    }

    @Override
    public final void onRemoveMember(int i)
    {
        // Indexes past the end are ignored, e.g. with 3 members only indexes 1 and 2 remove
        // anything.
        if ((i < owner.members.size()) && (i != 0))
        {
            owner.members.remove(i);

            // The adapter gets the same list object, then it is notified and the list view is
            // resized to the new count.
            owner.membersAdapter.members = owner.members;
            owner.membersAdapter.notifyDataSetChanged();
            owner.resizeMembersList();
        }
    }

    @Override
    public final void onAddAsBuddy(int i)
    {
    }
}
