package app.chat;

import android.os.Looper;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Sends a report on its own thread with a Looper, for senders that need one.
 */
public final class ErrorReportThread extends Thread {
    private ErrorReporter errorReporter;

    public ErrorReportThread(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public final void run() {
        Looper.prepare();
        AcraConfig config;
        // With no report settings the timeout passed is 0.
        CrashSender.send(ErrorReporter.ˊ(this.errorReporter),
                (config = ACRA.getConfig()).reportSettings != null ? config.reportSettings.getTimeoutSeconds() : 0);
        // loop() blocks until the Looper quits, so the thread lives that long.
        Looper.loop();
    }
}
