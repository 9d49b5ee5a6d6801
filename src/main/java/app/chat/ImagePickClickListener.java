/*
 * Opens the system picker for a local image, but only while the host fragment's menu is not
 * showing; the result comes back under request code 97, which the host must match.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

final class ImagePickClickListener implements View.OnClickListener {

	private LockerFragment host;

	ImagePickClickListener(LockerFragment host) {
		this.host = host;
	}

	@Override
	public final void onClick(View v) {
		if (!this.host.menuShowing) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
			intent.setAction("android.intent.action.GET_CONTENT");
			this.host.startActivityForResult(intent, 97);
		}

	}
}
