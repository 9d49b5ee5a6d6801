/*
 * Shows the remove_account layout as a full-screen, translucent dialog with no title, and gives
 * its cancel and yes buttons listeners that hold this dialog. DialogHolder carries the
 * SettingsFragment that the public state field can point to.
 */
package app.chat;

import android.app.Dialog;
import android.widget.Button;

import com.vallerio.pqchat.R;

public final class RemoveAccountDialog extends Dialog {

	public DialogHolder state;

	public RemoveAccountDialog(BaseActivity activity) {

		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

		setContentView(R.layout.remove_account);

		Button cancelButton;
		Button yesButton;

		cancelButton = (Button) findViewById(R.id.cancel);

		cancelButton.setOnClickListener(new RemoveAccountCancelListener(
				this));

		yesButton = (Button) findViewById(R.id.yes);

		yesButton.setOnClickListener(new RemoveAccountConfirmListener(
				this));

	}

	public final static class DialogHolder {

		SettingsFragment target;

		public DialogHolder(SettingsFragment f) {

			target = f;
		}
	}
}
