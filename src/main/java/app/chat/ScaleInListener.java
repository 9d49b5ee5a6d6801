/*
 * Flags the Main activity as transitioning while its scale-in animation plays; at the end it
 * brings the side menu to the front and clears the flag.
 */
package app.chat;

import android.view.animation.Animation;

import com.vallerio.pqchat.Main;

public final class ScaleInListener implements Animation.AnimationListener
{
    private Main activity;

    public ScaleInListener(Main activity)
    {
        this.activity = activity;
    }

    public final void onAnimationEnd(Animation animation)
    {
        Main.getSideMenu(activity).bringToFront();
        Main.setTransitioning(activity, false);
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
        Main.setTransitioning(activity, true);
    }
}
