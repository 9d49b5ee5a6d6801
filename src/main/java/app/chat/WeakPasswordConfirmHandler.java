package app.chat;

/**
 * "Continue" on the weak-password question: the sign-up goes on with the phone-number check.
 */
final class WeakPasswordConfirmHandler implements QuestionDialog.ConfirmCallback {
    private final LoginActivity host;

    WeakPasswordConfirmHandler(LoginActivity host) {
        this.host = host;
    }

    @Override
    public final void onConfirm() {
        // Confirming accepts the weak password; the sign-up resumes at phone-number validation.
        host.validatePhoneNumber();
    }
}
