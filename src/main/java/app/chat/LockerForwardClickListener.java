/*
 * The locker menu's forward button: a tap only asks LockerFragment to show its forward dialog.
 */
package app.chat;

import android.view.View;

final class LockerForwardClickListener implements View.OnClickListener 
{
	private LockerFragment owner;
	
	LockerForwardClickListener(LockerFragment fragment)
	{
		owner = fragment;
	}

	@Override
	public void onClick(View v) 
	{
        LockerFragment.showForwardDialog(owner);
	}
	
	
}
