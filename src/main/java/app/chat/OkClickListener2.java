package app.chat;

import android.view.View;

final class OkClickListener2 implements View.OnClickListener {

	private QuestionDialog dialog;

	OkClickListener2(QuestionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// Runs the callback before closing, so the dialog still exists while it runs.
		this.dialog.callback.onConfirm();
		this.dialog.cancel();
	}
}
