package app.chat;

/**
 * Lifts LoginActivity's Back guard once the flip has finished.
 */
final class ResetNavigationRunnable implements Runnable {
    private final LoginActivity host;

    ResetNavigationRunnable(LoginActivity host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // Back works again once this has run.
        host.transitioning = false;
    }
}
