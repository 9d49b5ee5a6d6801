package app.chat;

import org.acra.jraf.android.util.activitylifecyclecallbackscompat.ActivityLifecycleCallbacksCompat;

/**
 * Activity lifecycle callbacks, as ACRA's compat interface declares them.
 */
interface LifecycleCallbacks extends ActivityLifecycleCallbacksCompat {
}
