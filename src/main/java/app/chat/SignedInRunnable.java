package app.chat;

import com.vallerio.pqchat.R;

/**
 * Runs 1.5 s after a successful sign-in: keeps the account's PQID (the key store and the PIN pad
 * use it as salt), marks the sign-in ("b2", cleared again by Back and by a new LoginActivity) and
 * flips from the progress panel to the profile panel with the restored name and photo. The step
 * stays LOADING, so Continue starts the PIN setup in log-in mode and Back returns to the log-in
 * panel.
 */
final class SignedInRunnable implements Runnable {
    private final LoginActivity.SignInTask task;

    SignedInRunnable(LoginActivity.SignInTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        LoginActivity activity = task.outer;
        // Without a PQID, no salt or user is set, but the sign-in is still marked and the profile
        // panel is shown.
        if (task.pqId != null) {
            AppUtils.saveSaltedString(task.pqId);
            // the XMPP user, as ActivationTask sets it after sign-up
            XmppManager.setCurrentUser(task.pqId);
        }
        activity.preferencesEditor.putBoolean("b2", true);
        // commit() writes synchronously, so "b2" is stored before the panel changes.
        activity.preferencesEditor.commit();
        activity.titleText.setText(activity.getResources().getString(R.string.create_profile));
        activity.screenFlipper.flipForward(activity.profileLayout, activity.progressLayout);
    }
}
