package app.chat;

import android.view.animation.Animation;

import com.vallerio.pqchat.Main;

/**
 * Closing twin of ScaleInListener: the content is in front already, so only the transition flag
 * is kept for the run of the animation.
 */
public final class ScaleOutListener implements Animation.AnimationListener {
    private Main activity;

    public ScaleOutListener(Main activity) {
        this.activity = activity;
    }

    public final void onAnimationEnd(Animation animation) {
        Main.setTransitioning(activity, false);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
        // The flag stays set for the whole run and is cleared only at its end. A repeat changes
        // nothing.
        Main.setTransitioning(activity, true);
    }
}
