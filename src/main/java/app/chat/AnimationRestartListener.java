/*
 * When the animation it listens to ends, starts the stored animation on the stored view and clears
 * the owner's animating flag, which chains a second animation after the first.
 */
package app.chat;

import android.view.View;
import android.view.animation.Animation;

final class AnimationRestartListener implements Animation.AnimationListener {
    private AnimationHelper owner;
    private View view;
    private Animation animation;

    AnimationRestartListener(AnimationHelper owner, View view, Animation animation) {
        this.owner = owner;
        this.view = view;
        this.animation = animation;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.startAnimation(this.animation);
        // The flag is cleared as soon as the follow-up is started, not when the follow-up
        // finishes.
        owner.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
