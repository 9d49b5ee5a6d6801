/*
 * Confirm-button handler: it runs the dialog's callback first and then cancels the dialog, so the
 * callback runs while the dialog is still open.
 */
package app.chat;

import android.view.View;

final class QuestionConfirmListener implements View.OnClickListener {

	private QuestionDialog dialog;

	QuestionConfirmListener(QuestionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.callback.onConfirm();
		this.dialog.cancel();
	}
}
