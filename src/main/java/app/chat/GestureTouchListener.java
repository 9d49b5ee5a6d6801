/*
 * Touch handler that feeds every event to a GestureDetector. The detector's TapDetectorListener
 * calls back into the owning ChatActivity on a confirmed single tap.
 */
package app.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener {
    final ChatActivity owner;
    private GestureDetector gestureDetector;

    GestureTouchListener(ChatActivity chatActivity) {
        this.owner = chatActivity;
        this.gestureDetector = new GestureDetector(this.owner.getBaseContext(), new TapDetectorListener(this));
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector's result decides whether the touch is consumed.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
}
