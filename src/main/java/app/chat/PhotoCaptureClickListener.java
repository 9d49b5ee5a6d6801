package app.chat;

import android.view.View;

/**
 * Locker attachment button: takes a photo with the camera (request 98); the result comes
 * back to ChatFragment.onActivityResult.
 */
final class PhotoCaptureClickListener implements View.OnClickListener {
	private ChatFragment fragment;

	PhotoCaptureClickListener(ChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		if (!fragment.menuShowing) {
			fragment.startActivityForResult(fragment.attachLoader.createPhotoIntent(), 98);
		}
	}
}
