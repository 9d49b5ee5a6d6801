package app.chat;

import android.os.CountDownTimer;

import com.vallerio.pqchat.R;

/**
 * Counts a recording down from its maximum length, once a second, and stops the recording when
 * the time is up.
 */
final class RecordTimer extends CountDownTimer {
    private VideoRecordActivity activity;

    RecordTimer(VideoRecordActivity activity, int maxMillis) {
        // Ticks every 1000 ms, counting down from maxMillis.
        super(maxMillis, 1000);
        this.activity = activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        activity.timerText.setText("00:" + VideoRecordActivity.formatSeconds(millisUntilFinished));
    }

    @Override
    public final void onFinish() {
        // Stops only if still recording; a recording that was already stopped by hand is left
        // alone.
        if (activity.isRecording()) {
            activity.stopRecording();
            activity.controlButton.setText(activity.getString(R.string.r_again));
        }
    }
}
