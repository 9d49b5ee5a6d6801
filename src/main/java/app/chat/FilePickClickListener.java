package app.chat;

import android.content.Intent;
import android.view.View;

/**
 * Locker attachment button: picks any file (request 100); the result comes
 * back to LockerFragment.onActivityResult.
 */
final class FilePickClickListener implements View.OnClickListener {
	private LockerFragment fragment;

	FilePickClickListener(LockerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// Taps are ignored while the fragment's menu is open.
		if (!fragment.menuShowing) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			// Only content already on the device is offered.
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			fragment.startActivityForResult(intent, 100);
		}
	}
}
