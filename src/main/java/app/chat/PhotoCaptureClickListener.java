package app.chat;

import android.view.View;

/**
 * Locker attachment button: takes a photo with the camera (request 98); the result comes
 * back to LockerFragment.onActivityResult.
 */
final class PhotoCaptureClickListener implements View.OnClickListener {
	private LockerFragment fragment;

	PhotoCaptureClickListener(LockerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// Taps while the fragment's menu is showing are ignored.
		if (!fragment.menuShowing) {
			// 98 has to match the request code that LockerFragment.onActivityResult checks.
			fragment.startActivityForResult(fragment.attachLoader.createPhotoIntent(), 98);
		}
	}
}
