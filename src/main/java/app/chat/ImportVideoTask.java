package app.chat;

import android.view.View;

final class ImportVideoTask implements ViewLookup {

	private BaseActivity host;

	ImportVideoTask() {}

	ImportVideoTask(BaseActivity baseactivity) {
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
