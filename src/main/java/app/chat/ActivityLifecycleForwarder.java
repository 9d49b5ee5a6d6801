/*
 * Adapts an ActivityErrorReporter to the platform's Application.ActivityLifecycleCallbacks, so it
 * can be registered with the Application directly. Each of the seven callbacks passes its
 * arguments unchanged to the same method on the wrapped reporter.
 */
package app.chat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set once by the constructor and never reassigned; a null reporter would make every callback
	 * throw NullPointerException.
	 */
	private ActivityErrorReporter delegate;
	
	public ActivityLifecycleForwarder(ActivityErrorReporter d) {
		delegate = d;
	}
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		delegate.onActivityCreated(activity, savedInstanceState);
	}
	@Override
	public final void onActivityStarted(Activity activity) {
		delegate.onActivityStarted(activity);
	}
	@Override
	public final void onActivityResumed(Activity activity) {
		delegate.onActivityResumed(activity);
	}
	@Override
	public final void onActivityPaused(Activity activity) {
		delegate.onActivityPaused(activity);
	}
	@Override
	public final void onActivityStopped(Activity activity) {
		delegate.onActivityStopped(activity);
	}
	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		delegate.onActivitySaveInstanceState(activity, outState);
	}
	@Override
	public final void onActivityDestroyed(Activity activity) {
		delegate.onActivityDestroyed(activity);
	}
}
