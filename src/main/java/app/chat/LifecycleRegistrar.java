/*
 * Chooses, once per process at class load, between the platform's lifecycle registration (Ice
 * Cream Sandwich and later) and the LifecycleDispatcher singleton's list on older releases.
 */
package app.chat;

import android.app.Application;

public final class LifecycleRegistrar {
	private static boolean preIceCreamSandwich = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);

	public static void register(Application app, ActivityErrorReporter callback) {
		if (preIceCreamSandwich) {
			LifecycleDispatcher dispatcher = LifecycleDispatcher.getInstance();
			synchronized (dispatcher.callbacks) {
				dispatcher.callbacks.add(callback);
			}
		}else{
			app.registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder(callback));
		}
	}

}
