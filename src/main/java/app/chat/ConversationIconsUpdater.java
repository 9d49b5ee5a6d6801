/*
 * Hides the conversation activity's menu cover and resets its toolbar button icons when run; only
 * the attachment icon depends on the premium check.
 */
package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class ConversationIconsUpdater implements Runnable
{

	@Override
	public final void run() 
	{
		activity.menuCover.setVisibility(View.INVISIBLE);
		// Check for premium and update icons.
		
		if (SessionManager.getInstance().isPremium())
		{
			// Non-premium sessions skip this, so the file button keeps whatever image it already
			// shows.
			activity.fileButton.setImageResource(R.drawable.attachment);
			
		}

		activity.imageButton.setImageResource(R.drawable.conv_image);
		activity.photoButton.setImageResource(R.drawable.conv_photo);
		activity.videoButton.setImageResource(R.drawable.conv_video);
		activity.micButton.setImageResource(R.drawable.conv_mic);

		// The clock button is set to its "on" image on every run, whatever its state was.
		activity.clockButton.setImageResource(R.drawable.clock_on);
	}

	ConversationIconsUpdater(ConversationActivity target)
	{
		activity = target;
	}
	
	/** A reference to the activity. */
    private ConversationActivity activity;
}
