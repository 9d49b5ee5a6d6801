/*
 * Chains a text change between two animations. When the first one ends, it sets the new text,
 * starts the stored second animation on the same view and clears the owner's animating flag.
 */
package app.chat;

import android.view.animation.Animation;
import android.widget.TextView;

final class TextSwapAnimationListener implements Animation.AnimationListener {
    private AnimationHelper owner;
    private TextView textView;
    private String newText;
    private Animation animation;

    TextSwapAnimationListener(AnimationHelper owner, TextView textView, String newText, Animation animation) {
        this.owner = owner;
        this.textView = textView;
        this.newText = newText;
        this.animation = animation;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The text changes before the second animation starts, so that animation runs with the new
        // text.
        textView.setText(newText);
        textView.startAnimation(this.animation);
        owner.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
