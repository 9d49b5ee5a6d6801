/*
 * Drives a timed vertical scroll for a ScrollHost with an Android Scroller, reached through a
 * ScrollTarget. fling starts a 400 ms scroll of a given distance and queues handler message 0.
 * updateScroll flings again when the host's offsetY has drifted more than one pixel, then queues
 * message 1. ScrollTarget keeps the host's offsetY within plus or minus its height and stops the
 * scroller whenever it clamps.
 */
package app.chat;

import android.content.Context;
import android.view.GestureDetector;
import android.widget.Scroller;

public final class FlingScroller {
	int scrollOffset;
	private FlingGestureListener gestureListener;
	GestureDetector gestureDetector;
	Scroller scroller;
	private final int stateIdle;
	private final int stateFling;
	Context context;
	boolean isFlinging;
	FlingScrollHandler handler;
	ScrollTarget listener;
	
	float offset;
	
	public FlingScroller(final Context context, final ScrollTarget listener) {
		this.gestureListener = new FlingGestureListener(this);
		this.stateIdle = 0;
		this.stateFling = 1;
		this.handler = new FlingScrollHandler(this);
		this.gestureDetector = new GestureDetector(context, this.gestureListener);
		this.gestureDetector.setIsLongpressEnabled(false);
		this.scroller = new Scroller(context);
		this.listener = listener;
		this.context = context;
	}
	
	/**
	 * Stops any running scroll, resets scrollOffset to 0 and scrolls by n pixels from y 0. Both
	 * message kinds are removed first, so only message 0 stays queued. onScrollFinished runs only
	 * when isFlinging was still false.
	 */
	public final void fling(final int n) {
		this.scroller.forceFinished(true);
		this.scrollOffset = 0;
		this.scroller.startScroll(0, 0, 0, n, 400);
		this.handler.removeMessages(0);
		this.handler.removeMessages(1);
		this.handler.sendEmptyMessage(0);
		if (!this.isFlinging) {
			this.isFlinging = true;
			this.listener.onScrollFinished();
		}
	}
	
	final void updateScroll() {
        final ScrollTarget listener = this.listener;
        if (Math.abs(listener.owner.offsetY) > 1) {
            listener.owner.flinger.fling(listener.owner.offsetY);
        }
		this.handler.removeMessages(0);
		this.handler.removeMessages(1);
		this.handler.sendEmptyMessage(1);
	}
	
	public static final class ScrollTarget {
		ScrollHost owner;
		ScrollHost view;
		
		ScrollTarget(final ScrollHost owner) {
			this.owner = owner;
			this.view = owner;
		}
		
		/**
		 * Example: with a height of 800, an offsetY of 950 after applyScroll becomes 800 and the
		 * scroller is stopped; -950 becomes -800 the same way.
		 */
		public final void clampScroll(final int v) {
			ScrollHost.applyScroll(this.owner, v);
            final int height = this.owner.getHeight();
            if (this.owner.offsetY > height) {
                this.owner.offsetY = height;
                this.owner.flinger.scroller.forceFinished(true);
            }
            else if (this.owner.offsetY < -height) {
                this.owner.offsetY = -height;
                this.owner.flinger.scroller.forceFinished(true);
            }
		}
		
		public final void onScrollFinished() {
            this.owner.scrollDone = true;
			for (final Object triggerListener : this.owner.listeners) {
			}
		}
	}
}
