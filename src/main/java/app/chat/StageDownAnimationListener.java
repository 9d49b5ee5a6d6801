package app.chat;

import android.view.View;
import android.view.animation.Animation;

/**
 * Takes the PIN pad away once it has slid down after a correct PIN.
 */
final class StageDownAnimationListener implements Animation.AnimationListener {
    private final StageDownRunnable runnable;

    StageDownAnimationListener(StageDownRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The pad stays visible while it slides. It is removed only once the slide ends, so it
        // then takes no space and no touches.
        this.runnable.parent.pinPad.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
