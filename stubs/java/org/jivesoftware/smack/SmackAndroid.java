// Stand-in for the Android start-up hook of the old Smack build the app was made with; the
// registry's Smack 4.0.7 has none. It runs Smack's own start-up classes, as the hook did.
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
    private static final SmackAndroid instance = new SmackAndroid();

    private SmackAndroid() {
        SmackConfiguration.getVersion();
    }

    public static SmackAndroid init(Context context) {
        return instance;
    }
}
