package app.chat;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * View animations of the screens: panel flips (sign-up/log-in), fades (PIN screens), and the
 * slide-in menus and panels of the chats and the locker. A view's visibility is set when its
 * animation starts, or, for the hide* and fade-out calls, when it ends (the listeners); animating
 * is true while one runs.
 */
public final class AnimationHelper {
    /**
     * Every fade and slide lasts 250 ms.
     */
    private static final long DURATION = 250L;

    boolean animating = false;
    /** Fade in and out; the chats start them on their delivery panels. */
    final Animation inAnimation;
    final Animation outAnimation;
    /** Slide up from and down to the bottom edge. */
    final Animation showAnimation;
    final Animation hideAnimation;

    public AnimationHelper(Context context) {
        inAnimation = fade(0f, 1f);
        outAnimation = fade(1f, 0f);
        // From one view height below its place up to its place.
        showAnimation = slide(0f, 0f, 1f, 0f);
        // From its place down by one view height.
        hideAnimation = slide(0f, 0f, 0f, 1f);
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(DURATION);
        return animation;
    }

    /** Moves by fractions of the view's own size. */
    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        // Each call builds a new animation, so setting a listener never replaces one that another
        // view is using.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }

    private void start(View view, Animation animation, Animation.AnimationListener listener) {
        // Set before the animation starts. The listener passed in clears it when the animation
        // ends.
        animating = true;
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /** The incoming panel slides in from the right, the outgoing one out to the left. */
    public void flipForward(View incoming, View outgoing) {
        flip(incoming, outgoing, 1f);
    }

    /** The incoming panel slides in from the left, the outgoing one out to the right. */
    public void flipBack(View incoming, View outgoing) {
        flip(incoming, outgoing, -1f);
    }

    private void flip(View incoming, View outgoing, float direction) {
        // Visibilities change at once; a view that is animating is still drawn while invisible.
        outgoing.setVisibility(View.INVISIBLE);
        // No listener is set on the outgoing slide, so only the incoming one clears animating.
        outgoing.startAnimation(slide(0f, -direction, 0f, 0f));
        incoming.setVisibility(View.VISIBLE);
        // With direction 1, the incoming view moves from one width to the right to 0, and the
        // outgoing one from 0 to one width to the left. A direction of -1 mirrors both.
        start(incoming, slide(direction, 0f, 0f, 0f), new AnimationDoneListener(this));
    }

    /** Shows the text at once, fading it in. */
    public void fadeInTextView(TextView view, String text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        start(view, fade(0f, 1f), new AnimationDoneListener(this));
    }

    /** Fades the old text out, then the new one in (TextSwapAnimationListener). */
    public void animateText(TextView view, String text) {
        // The text is swapped only after the fade-out ends, so the old text stays readable until
        // then.
        start(view, fade(1f, 0f), new TextSwapAnimationListener(this, view, text, fade(0f, 1f)));
    }

    public void fadeInView(View view) {
        view.setVisibility(View.VISIBLE);
        start(view, fade(0f, 1f), new AnimationDoneListener(this));
    }

    public void fadeOutView(View view) {
        // No visibility check, unlike hideView: a view that is already hidden still runs the fade
        // and is set invisible again.
        start(view, fade(1f, 0f), new HideViewAnimationListener(this, view));
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
        start(view, fade(0f, 1f), new AnimationDoneListener(this));
    }

    /** Fades out; the view turns invisible when the fade ends. */
    public void hideView(View view) {
        // A view that is not visible starts nothing, and animating keeps its value.
        if (view.getVisibility() == View.VISIBLE) {
            start(view, fade(1f, 0f), new HideViewAnimationListener(this, view));
        }
    }

    /** Slides a menu up into view. */
    public void show(View view) {
        view.setVisibility(View.VISIBLE);
        start(view, slide(0f, 0f, 1f, 0f), new AnimationDoneListener(this));
    }

    /** Slides a menu down out of view; it turns invisible when the slide ends. */
    public void hide(View view) {
        // Same guard as hideView: a menu that is not visible is left untouched.
        if (view.getVisibility() == View.VISIBLE) {
            start(view, slide(0f, 0f, 0f, 1f), new HideViewAnimationListener(this, view));
        }
    }
}
