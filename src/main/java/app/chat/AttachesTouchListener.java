package app.chat;

import android.view.MotionEvent;
import android.view.View;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The locker's attachment bar, where no button takes the touch: holding it records a voice note,
 * releasing keeps it in the locker (ChatListener stores it), sliding the finger off the bar cancels
 * it.
 */
final class AttachesTouchListener implements View.OnTouchListener {
    private ChatFragment fragment;
    private boolean recording = false;

    AttachesTouchListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (fragment.menuShowing || fragment.attachLoader == null) {
                    return false;
                }
                recording = true;
                fragment.attachLoader.startAudioRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording && (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight())) {
                    stop(true);
                }
                return recording;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    stop(event.getAction() == MotionEvent.ACTION_CANCEL);
                }
                return true;
        }
        return false;
    }

    private void stop(boolean cancel) {
        recording = false;
        CacheEntry entry = null;
        if (!cancel) {
            entry = new CacheEntry("audio", 1, (byte) 0);
            entry.width = 1;
            entry.url = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
            entry.timestamp = Calendar.getInstance().getTimeInMillis();
        }
        // No key and no recipients: the note is only kept on the device.
        fragment.attachLoader.stopRecordingLater(cancel, entry, null);
    }
}
