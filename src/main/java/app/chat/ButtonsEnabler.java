package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

/**
 * Undoes ButtonsDisabler once the chat is online again: sending is allowed and the attachment
 * buttons get their normal icons.
 */
final class ButtonsEnabler implements Runnable {
    private ConversationActivity activity;

    ButtonsEnabler(ConversationActivity act) {
        activity = act;
    }

    @Override
    public final void run() {
        activity.enableSending();
        // The file button gets its normal icon back only when this check holds. Otherwise it keeps
        // whatever icon it has.
        if (x.Ｊ.ˊ().ˏ()) {
            activity.fileButton.setImageResource(R.drawable.attachment);
        }
        activity.imageButton.setImageResource(R.drawable.conv_image);
        activity.photoButton.setImageResource(R.drawable.conv_photo);
        activity.videoButton.setImageResource(R.drawable.conv_video);
        activity.micButton.setImageResource(R.drawable.conv_mic);
        activity.clockButton.setImageResource(R.drawable.clock_on);
        // INVISIBLE, not GONE, so the timer list keeps its space in the layout.
        activity.timerList.setVisibility(View.INVISIBLE);
    }
}
