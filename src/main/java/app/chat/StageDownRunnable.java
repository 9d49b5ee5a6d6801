/*
 * Loads the stage_down animation with the pin pad's context and starts it on the pad, handing this
 * runnable, which holds the SaveKeyTask, to a StageDownAnimationListener.
 */
package app.chat;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.vallerio.pqchat.R;

final class StageDownRunnable implements Runnable {

    final PinPadView.SaveKeyTask parent;

    StageDownRunnable(PinPadView.SaveKeyTask parent) {
	this.parent = parent;
    }

    @Override
    public final void run() {
	Animation stageDown = AnimationUtils.loadAnimation(parent.pinPad.context, R.anim.stage_down);
	stageDown.setAnimationListener(new StageDownAnimationListener(this));
	parent.pinPad.startAnimation(stageDown);
    }

}
