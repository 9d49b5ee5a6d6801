/*
 * Resolves the parent activity of a given component and builds an Intent for it. On Jelly Bean and
 * later the parent name comes from the manifest parentActivityName attribute. Otherwise it comes
 * from the android.support.PARENT_ACTIVITY meta-data, through an implementation chosen once when
 * the class loads.
 */
package app.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class NavigationUtils {
    private static BaseImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanImpl();
        } else {
            impl = new BaseImpl();
        }
    }

    public static Intent getParentActivityIntent(Context activity, ComponentName def) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        // Without GET_META_DATA metaData is null and the meta-data fallback never finds a parent.
        ActivityInfo info = pm.getActivityInfo(def, PackageManager.GET_META_DATA);

        // A null result means neither source names a parent, and the method then returns null
        // instead of throwing.
        String parentActivity = impl.getParentActivityName(activity, info);

        if (parentActivity == null) {
            return null;
        }

        // The parent is resolved in def's package. The second lookup throws NameNotFoundException
        // if that activity is not declared.
        ComponentName target = new ComponentName(def.getPackageName(), parentActivity);
        ActivityInfo parentInfo = pm.getActivityInfo(target, PackageManager.GET_META_DATA);

        // A parent with no parent of its own goes through IntentCompat.makeMainIntent. Otherwise a
        // plain intent is built for the component.
        if (impl.getParentActivityName(activity, parentInfo) == null) {
            return IntentCompat.makeMainIntent(target);
        }
        return new Intent().setComponent(target);
    }

    static final class JellyBeanImpl  extends BaseImpl {
        @Override
        public final String getParentActivityName(Context context, ActivityInfo info) {
            // The attribute takes precedence, and the meta-data lookup runs only when the
            // attribute is absent.
            String parentActivity = info.parentActivityName;
            if (parentActivity != null) {
                return parentActivity;
            }
            return super.getParentActivityName(context, info);
        }
    }

    static class BaseImpl {

        public String getParentActivityName(Context context, ActivityInfo info) {
            String parentActivity;
            if (info.metaData == null) {
                return null;
            }
            parentActivity = info.metaData.getString("android.support.PARENT_ACTIVITY");
            if (parentActivity == null) {
                return null;
            }
            // A name starting with a dot is relative: with package a.b, ".Main" becomes
            // "a.b.Main". The package comes from the context passed in, not from the component.
            if (parentActivity.charAt(0) == '.') {
                return context.getPackageName() +  parentActivity;
            }
            return parentActivity;
        }
    }
}
