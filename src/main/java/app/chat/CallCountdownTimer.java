/*
 * Counts down two minutes before the PinActivity's request-call button can be used again. Each
 * second it shows the remaining time on the button, and at the end it enables, relabels and shows
 * the button.
 */
package app.chat;

import android.os.CountDownTimer;
import android.view.View;

import com.vallerio.pqchat.R;

final class CallCountdownTimer extends CountDownTimer {
    private PinActivity.SignUpTask host;

    CallCountdownTimer(PinActivity.SignUpTask task) {
        super(120000, 1000);
        host = task;
    }

    @Override
    public final void onFinish() {
        host.pinActivity.requestCallButton.setEnabled(true);
        host.pinActivity.requestCallButton.setText(host.pinActivity.getString(R.string.request_call));
        host.pinActivity.requestCallButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTick(final long millisUntilFinished) {
        // For 95,000 ms left, 95 seconds gives minutes 1 and seconds 35, which the button shows as
        // 01:35.
        final long minutes = millisUntilFinished / 1000 / 60,
                seconds = millisUntilFinished / 1000 % 60;
        host.pinActivity.requestCallButton.setText(String.format("%02d:%02d", minutes, seconds));
    }
}
