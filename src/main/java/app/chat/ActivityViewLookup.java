package app.chat;

import android.view.View;

final class ActivityViewLookup implements ViewLookup {

	private BaseActivity host;

	ActivityViewLookup() {}

	ActivityViewLookup(BaseActivity baseactivity) {
		host = baseactivity;
	}

	/**
	 * View lookups are resolved against the host activity.
	 */
	@Override
	public final View findViewById(int i) {
		return host.findViewById(i);
	}

}
