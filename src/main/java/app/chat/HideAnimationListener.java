package app.chat;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

final class HideAnimationListener implements Animation.AnimationListener {
    private View view;
    private AnimationHelper owner;

    HideAnimationListener(AnimationHelper owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    /**
     * The view stays visible while the animation plays. It is removed (GONE, which the chats test to
     * show their timing panel again) only at the end, and then the helper's animating flag is
     * cleared.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
        this.owner.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
