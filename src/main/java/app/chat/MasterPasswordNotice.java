package app.chat;

import com.vallerio.pqchat.R;

// This is the loading master password warning dialog.
final class MasterPasswordNotice implements Runnable
{

	@Override
	public final void run()
	{
		// Shows the notice that the master password option is unavailable at login. It is posted
		// as a Runnable so it can run on the UI thread.
		new BuddyAlertDialog(activity, activity.getResources()
				.getString(R.string.login_master_password_dis)).show();
	}

	MasterPasswordNotice(LoginActivity target)
	{
		activity = target;
	}

	/** A reference to the activity. */
	private LoginActivity activity;
}
