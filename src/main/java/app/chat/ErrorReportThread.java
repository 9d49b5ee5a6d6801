package app.chat;

import android.os.Looper;
import android.widget.Toast;

import com.vallerio.pqchat.PQChat;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.util.ToastSender;

/**
 * Shows the crash report toast on its own thread, with the Looper a Toast needs there.
 */
public final class ErrorReportThread extends Thread {
    private ErrorReporter errorReporter;

    public ErrorReportThread(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public final void run() {
        Looper.prepare();
        // The toast text comes from the report settings; with none set it is 0.
        ToastSender.sendToast(PQChat.getContext(), ACRA.getConfig().resToastText(), Toast.LENGTH_LONG);
        // loop() blocks until the Looper quits, so the thread lives that long.
        Looper.loop();
    }
}
