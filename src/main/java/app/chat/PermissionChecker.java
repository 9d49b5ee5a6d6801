/*
 * Wraps the Application's PackageManager to check permissions granted to this app's package and to
 * read its PackageInfo.
 */
package app.chat;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    private final Application app;

    public PermissionChecker(Application application) {
        this.app = application;
    }

    public boolean hasPermission(final String permission) {

        final PackageManager pm = app.getPackageManager();
        // A missing PackageManager is treated as not granted.
        if (pm == null) {
            return false;
        }
        try {
            return pm.checkPermission(permission,
                    app.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (final RuntimeException e) {
            return false;
        }
    }

    public PackageInfo getPackageInfo() {

        final PackageManager pm = app.getPackageManager();
        if (pm == null) {
            return null;
        }

        try {
            // Flags 0 asks for basic PackageInfo; a missing manager, an unknown package or a
            // runtime error each return null.
            return pm.getPackageInfo(app.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        } catch (final RuntimeException e) {
            return null;
        }
    }
}
