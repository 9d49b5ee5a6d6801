/*
 * Animation listener that sets its target view to INVISIBLE when an animation ends, so the view
 * keeps its layout space, and then clears the helper's animating flag.
 */
package app.chat;

import android.view.View;
import android.view.animation.Animation;

final class HideViewAnimationListener implements Animation.AnimationListener
{
    private AnimationHelper owner;
    private View target;

    HideViewAnimationListener(AnimationHelper host, View view)
    {
        owner = host;
        target = view;
    }

    @Override
    public final void onAnimationEnd(Animation arg0)
    {
        target.setVisibility(View.INVISIBLE);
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
