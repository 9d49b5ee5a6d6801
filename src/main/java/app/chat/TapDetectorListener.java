/*
 * Gesture callback that reacts only to confirmed single taps, which are reported once a double tap
 * is ruled out. It calls onTap on the ChatActivity held by the GestureTouchListener that created
 * it.
 */
package app.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class TapDetectorListener extends GestureDetector.SimpleOnGestureListener {
    private GestureTouchListener owner;

    TapDetectorListener(GestureTouchListener gestureTouchListener) {
        this.owner = gestureTouchListener;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        this.owner.owner.onTap();
        return true;
    }
}
