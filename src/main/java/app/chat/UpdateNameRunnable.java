package app.chat;

/**
 * Puts the name restored by the sign-in into the profile step's name field (UI thread).
 */
final class UpdateNameRunnable implements Runnable {
    private final LoginActivity.SignInTask task;

    UpdateNameRunnable(LoginActivity.SignInTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // displayName is read when this runs, not when the runnable was made.
        task.outer.nameInput.setText(task.outer.displayName);
    }
}
