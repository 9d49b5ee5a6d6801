package app.chat;

import android.app.Activity;
import android.os.Bundle;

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
        // handed to the reporter on creation.
        if (!(activity instanceof NoReportActivity)) {
            ErrorReporter.ˊ(reporter, activity);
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
