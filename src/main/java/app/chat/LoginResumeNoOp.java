package app.chat;

/**
 * Built on every LoginActivity.onResume and dropped at once. Nothing in the code around it (the
 * activity, its layout, its callers) shows a purpose or reads anything back, so it does nothing.
 */
final class LoginResumeNoOp {
    /**
     * Takes the activity but keeps no reference to it.
     */
    LoginResumeNoOp(LoginActivity activity) {
    }
}
