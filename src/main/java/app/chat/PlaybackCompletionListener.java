package app.chat;

import android.media.MediaPlayer;
import android.view.View;

import com.vallerio.pqchat.R;

/**
 * The review of a fresh recording has played to its end: the camera preview comes back and
 * recording is possible again, as after pressing stop.
 */
final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private VideoRecordActivity activity;

    PlaybackCompletionListener(VideoRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The preview comes back first, and then the video view is hidden.
        activity.surfaceView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the video's layout space, so the screen does not shift.
        activity.videoView.setVisibility(View.INVISIBLE);
        // The label goes back to play, so the recording can be reviewed again.
        activity.playButton.setText(activity.getString(R.string.play));
        activity.controlButton.setEnabled(true);
    }
}
