package app.chat;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the flagged tab's menu cover once its animation ends, so it stays visible during the animation.
 */
final class HideAfterAnimation implements Animation.AnimationListener
{
	private FlaggedFragment owner;
	
	HideAfterAnimation(FlaggedFragment fragment)
	{
		this.owner = fragment;
	}

	@Override public final void onAnimationEnd(Animation animation)
	{
		this.owner.menuCover.setVisibility(View.INVISIBLE);
	}

	@Override public final void onAnimationRepeat(Animation animation)
	{
		
	}

	@Override public final void onAnimationStart(Animation animation)
	{
		
	}
}
