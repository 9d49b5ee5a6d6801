package app.chat;

import android.view.View;

/**
 * Locker attachment button: records a video with the camera (request 99); the result comes
 * back to LockerFragment.onActivityResult.
 */
final class VideoCaptureClickListener implements View.OnClickListener {
	private LockerFragment fragment;

	VideoCaptureClickListener(LockerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// Taps are ignored while the menu shows; 99 must match the request code
		// LockerFragment.onActivityResult checks.
		if (!fragment.menuShowing) {
			fragment.startActivityForResult(fragment.attachLoader.createVideoIntent(), 99);
		}
	}
}
