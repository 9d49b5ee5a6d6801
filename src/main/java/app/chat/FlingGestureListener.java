/*
 * Turns a fling into a vertical Scroller animation whose frames the owner's handler then drives.
 * Scroll gestures are consumed without moving anything.
 */
package app.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
	private FlingScroller owner;

	FlingGestureListener(FlingScroller owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// The velocity is negated, and Y is left unbounded. Pending messages 0 and 1 are dropped
		// before posting 0, so one animation loop runs at a time.
		owner.scrollOffset = 0;
		owner.scroller.fling(0, owner.scrollOffset, 0, (int) -velocityY, 0, 0,
				-Integer.MAX_VALUE, Integer.MAX_VALUE);
		owner.handler.removeMessages(0);
		owner.handler.removeMessages(1);
		owner.handler.sendEmptyMessage(0);

		return true;
	}
}
