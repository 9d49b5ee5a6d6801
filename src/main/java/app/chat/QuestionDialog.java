/*
 * A translucent yes/no popup whose title and question text come from the constructor; the ok
 * button runs callback through QuestionConfirmListener, and the cancel button uses
 * DialogCancelClickListener. The two constructors build the same layout and differ only in the
 * activity type they take and in whether callback is set.
 */
package app.chat;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.pqchat.R;

public final class QuestionDialog extends Dialog {

	public interface ConfirmCallback {
		void onConfirm();
	}

	/**
	 * Public and mutable; QuestionConfirmListener reads it at click time, so assigning it after
	 * construction but before a click still works.
	 */
	public ConfirmCallback callback;

	/**
	 * This constructor leaves callback unset, so QuestionConfirmListener would fail on it; a caller must
	 * assign callback before showing.
	 */
	public QuestionDialog(BuddyInfoActivity activity, String title, String question) {
		// A full-screen translucent theme with no title bar, so the layout's own title view shows
		// the title.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

		this.setContentView(R.layout.question_popup);

		TextView titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(title);

		TextView questionView = (TextView) this.findViewById(R.id.description);
		questionView.setText(question);

		Button acceptButton = (Button) this.findViewById(R.id.ok);
		acceptButton.setOnClickListener(new QuestionConfirmListener(this));

		Button rejectButton = (Button) this.findViewById(R.id.cancel);
		rejectButton.setOnClickListener(new DialogCancelClickListener(this));
	}

	public QuestionDialog(LoginActivity activity, String title, String question, WeakPasswordConfirmHandler callback) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

		this.setContentView(R.layout.question_popup);

		// Assigned before any view is bound; this compiles only because WeakPasswordConfirmHandler
		// is a ConfirmCallback.
		this.callback = callback;

		TextView titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(title);

		TextView questionView = (TextView) this.findViewById(R.id.description);
		questionView.setText(question);

		Button acceptButton = (Button) this.findViewById(R.id.ok);
		acceptButton.setOnClickListener(new QuestionConfirmListener(this));

		Button rejectButton = (Button) this.findViewById(R.id.cancel);
		rejectButton.setOnClickListener(new DialogCancelClickListener(this));
	}
	
	
}
