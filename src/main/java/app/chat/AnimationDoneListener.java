/*
 * Animation listener that clears the helper's shared animating flag when an animation ends, so the
 * helper sees no animation in progress; start and repeat events are ignored.
 */
package app.chat;

import android.view.animation.Animation;

final class AnimationDoneListener implements Animation.AnimationListener
{
    private AnimationHelper owner;

    AnimationDoneListener(AnimationHelper host)
    {
        owner = host;
    }

    @Override
    public final void onAnimationEnd(Animation arg0)
    {
        owner.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation arg0)
    {
    }

    @Override
    public final void onAnimationStart(Animation arg0)
    {
    }
}
