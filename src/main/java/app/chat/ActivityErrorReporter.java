package app.chat;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.acra.ErrorReporter;

/**
 * Hands every created activity, except {@link NoReportActivity} ones, to the error reporter.
 */
public final class ActivityErrorReporter implements LifecycleCallbacks{
    /**
     * Set once by the constructor; every created activity not marked NoReportActivity is passed to
     * it together with the activity.
     */
    private ErrorReporter reporter;

    public ActivityErrorReporter(ErrorReporter errorReporter)
    {
        this.reporter = errorReporter;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activities implementing NoReportActivity are skipped entirely; every other activity is
        // handed to the reporter on creation, as its last created activity: a private field that
        // no public member of ACRA 4.5.0 sets.
        if (!(activity instanceof NoReportActivity)) {
            try {
                Field lastActivity = ErrorReporter.class.getDeclaredField("lastActivityCreated");
                lastActivity.setAccessible(true);
                lastActivity.set(reporter, activity);
            } catch (ReflectiveOperationException e) {
            }
        }
    }

    /**
     * Only creation matters here, so the remaining lifecycle callbacks are deliberately empty.
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {  }
    @Override
    public final void onActivityPaused(Activity activity)    {  }
    @Override
    public final void onActivityResumed(Activity activity)   {  }
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {  }
    @Override
    public final void onActivityStarted(Activity activity)   {  }
    @Override
    public final void onActivityStopped(Activity activity)   {  }
}
