/*
 * Walks a list of group room names with duplicates removed, handing one GroupQuery per advance
 * call to XmppManager's task queue. It also bundles static helpers that report storage size,
 * device id, files directory and IP addresses. The constructor builds the name list and issues the
 * first query itself. Each later advance issues the next one, and calls past the end do nothing.
 */
package app.chat;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.vallerio.pqchat.groups.manage.GroupQuery;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.acra.ACRA;

public final class GroupQueryQueue {
    /**
     * Index of the name queried last. It starts at -1 so that the first advance lands on index 0.
     */
    private int currentIndex;
    private ArrayList<String> uniqueNames;

    public GroupQueryQueue(ArrayList<GroupInfo> groupInfos) {
        this.currentIndex = -1;
        this.uniqueNames = new ArrayList<String>();
        // Names are compared ignoring case and the first spelling is kept, so Team, team and Ops
        // yield Team and Ops.
        for (int i = 0; i < groupInfos.size(); i++) {
            String name = groupInfos.get(i).roomName;

            boolean alreadyUsed = false;
            for (int j = 0; j < this.uniqueNames.size(); j++) {
                if (this.uniqueNames.get(j).compareToIgnoreCase(name) == 0) {
                    alreadyUsed = true;
                }
            }

            if (!alreadyUsed) {
                this.uniqueNames.add(name);
            }
        }
        advance();
    }

    public GroupQueryQueue() {
    }

    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast to long comes before the multiply, so a 4096-byte block size times 1,000,000
        // blocks gives 4,096,000,000 instead of overflowing int.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    public final void advance() {
        try {
            // The 200 ms pause runs on the calling thread. An interrupt is only printed, and the
            // step goes ahead.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.currentIndex++;
        if (this.currentIndex < this.uniqueNames.size()) {
            XmppManager.enqueueTask(new GroupQuery(this.uniqueNames.get(this.currentIndex), 3));
        }
    }

    public static long getTotalStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Uses the same long arithmetic as the available-space figure, but over all blocks rather
        // than free ones.
        return (long) stat.getBlockSize() * stat.getBlockCount();
    }

    public static String getDeviceId(Application application) {
        try {
            // Any RuntimeException from the telephony lookup yields null instead of propagating.
            return ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            String tag = ACRA.LOG_TAG;
            application.getPackageName();
            return null;
        }
    }

    public static String getFilesDirPath(Application application) {
        File path = application.getFilesDir();
        if (path != null) {
            return path.getAbsolutePath();
        }
        String tag = ACRA.LOG_TAG;
        application.getPackageName();
        // When getFilesDir gives null, a fixed message is returned in place of a path, so the
        // result is never null.
        return "Couldn't retrieve ApplicationFilePath";
    }

    public static String getIpAddresses() {
        StringBuilder result = new StringBuilder();

        try {
            boolean first = true;
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                Enumeration<InetAddress> iis = nis.nextElement().getInetAddresses();
                while (iis.hasMoreElements()) {
                    InetAddress nii = iis.nextElement();
                    if (!nii.isLoopbackAddress()) {
                        // The first flag puts newlines only between addresses, never before the
                        // first one.
                        if (!first) {

                            result.append('\n');
                        }

                        first = false;
                        result.append(nii.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException se) {
            // A SocketException ends the scan, and the addresses gathered before it are returned.
            String tag = ACRA.LOG_TAG;
        }


        return result.toString();
    }
}
