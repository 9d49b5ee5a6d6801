/*
 * Singleton that fans each activity lifecycle event out to a shared list of LifecycleCallbacks,
 * for setups where registration happens through this list instead of the platform. Every event
 * method takes a snapshot of the list under its lock and then calls the listeners outside the
 * lock. A listener that registers another listener during a callback neither blocks nor disturbs
 * the running loop; the new one first hears the next event.
 */
package app.chat;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public final class LifecycleDispatcher implements LifecycleCallbacks {
	/**
	 * Package-private so LifecycleRegistrar can add to it, and every read or write must hold the
	 * lock on this list. Only LifecycleCallbacks instances can be added, which is what makes the
	 * casts in the event methods hold.
	 */
	ArrayList<LifecycleCallbacks> callbacks = new ArrayList<LifecycleCallbacks>();
	private final static LifecycleDispatcher instance = new LifecycleDispatcher();
	
	public static LifecycleDispatcher getInstance() {
		return instance;
	}
	
	private LifecycleDispatcher() {};
	
	/**
	 * Returns null rather than an empty array when nothing is registered, so the event methods
	 * skip the loop without allocating. The copy is taken under the lock, and later additions
	 * don't affect it.
	 */
	private Object[] snapshotCallbacks() {
		Object[] o = null;
		synchronized (callbacks) {
			if (callbacks.size() > 0) {
				o = callbacks.toArray();
			}
		}
		return o;
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			// Listeners run in registration order; an exception from one stops the rest for that
			// event.
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityCreated(activity, savedInstanceState);
			}
		}
	}
	@Override
	public final void onActivityStarted(Activity activity) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityStarted(activity);
			}
		}
	}
	@Override
	public final void onActivityResumed(Activity activity) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityResumed(activity);
			}
		}
	}
	@Override
	public final void onActivityPaused(Activity activity) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityPaused(activity);
			}
		}
	}
	@Override
	public final void onActivityStopped(Activity activity) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityStopped(activity);
			}
		}
	}
	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivitySaveInstanceState(activity, outState);
			}
		}
	}
	@Override
	public final void onActivityDestroyed(Activity activity) {
		Object[] o = snapshotCallbacks();
		if (o != null) {
			for (Object c : o) {
				((LifecycleCallbacks) c).onActivityDestroyed(activity);
			}
		}
	}

}
