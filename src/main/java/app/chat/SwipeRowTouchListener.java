package app.chat;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener of a list row with a hidden button: a swipe to the left shows the button, a swipe
 * to the right hides it, a tap calls dispatch() (or hides the shown button) and a long press calls
 * dispatchSelected().
 */
abstract class SwipeRowTouchListener implements View.OnTouchListener {
    private float downX;
    private long downTime;
    private boolean shown = false;

    public abstract void show();

    public abstract void hide();

    public void dispatch() {
    }

    public void dispatchSelected() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // A swipe must travel twice the touch slop; for example, a 16 px slop needs 32 px.
                float swipe = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 2;
                if (dx < -swipe) {
                    shown = true;
                    show();
                } else if (dx > swipe || shown) {
                    shown = false;
                    hide();
                } else if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                    dispatchSelected();
                } else {
                    dispatch();
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the row's own click and long-click listeners never fire.
        return true;
    }
}
