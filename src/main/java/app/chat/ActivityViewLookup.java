/*
 * Resolves view ids against the activity given at construction by calling its findViewById.
 */
package app.chat;

import android.view.View;

final class ActivityViewLookup implements ViewLookup {

	private BaseActivity host;

	ActivityViewLookup() {}

	ActivityViewLookup(BaseActivity host) {
		this.host = host;
	}

	@Override
	public final View findViewById(int id) {
		return host.findViewById(id);
	}

}
