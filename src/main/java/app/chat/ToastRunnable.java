/*
 * When run, shows the given text as a long toast over the given Main activity; run it on the UI
 * thread, as Toast requires.
 */
package app.chat;

import android.widget.Toast;

import com.vallerio.pqchat.Main;

public final class ToastRunnable implements Runnable {
    private Main activity;
    private String text;

    public ToastRunnable(Main activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
