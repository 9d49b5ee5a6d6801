package app.chat;

import com.vallerio.pqchat.Main;

/**
 * Refreshes the main screen's current tab after a message, timestamp or error event.
 */
public final class UiRefreshRunnable implements Runnable {
    private Main main;

    public UiRefreshRunnable(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Refreshes the screen given at construction, through Main's static helper.
        Main.refreshTabFor(main);
    }
}
