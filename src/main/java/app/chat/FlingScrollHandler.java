package app.chat;

import android.os.Handler;
import android.os.Message;

final class FlingScrollHandler extends Handler {
	private FlingScroller owner;

	FlingScrollHandler(FlingScroller owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message message) {

		// Check if the animation is finished and cancel if needed
		owner.scroller.computeScrollOffset();
		final int y = owner.scroller.getCurrY();
		// Positive when the scroller moved to a smaller y. Zero-length steps are skipped.
		int delta = owner.scrollOffset - y;
		owner.scrollOffset = y;

		if(delta != 0)
			owner.listener.clampScroll(delta);

		// check to see if we have reached the edge
		if (Math.abs(y - owner.scroller.getFinalY()) <= 0) {
			owner.scroller.forceFinished(true);
		}

		// if not finished keep animating
		if (!owner.scroller.isFinished()) {
			// Reposts the same what, so a loop keeps its kind: 0 ends in updateScroll, any other
			// value ends the fling state.
			owner.handler.sendEmptyMessage(message.what);
		}
		else if (message.what == 0) {
			owner.updateScroll();
		}
		else {
			if(owner.isFlinging) {

				// Stop tracing the children of the list view
				if (owner.listener.view.tracingChildren) {
					for (Object child : owner.listener.view.children) {}
					owner.listener.view.tracingChildren = false;
				}
				owner.listener.view.tracedIndex = 0;
				owner.listener.view.invalidate();
				owner.isFlinging = false;

			}
		}
	}
}
