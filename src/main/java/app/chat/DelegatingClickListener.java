package app.chat;

import android.view.View;

final class DelegatingClickListener implements View.OnClickListener 
{
	private ChatFragment owner;
	
	DelegatingClickListener(ChatFragment chatActivity)
	{
		owner = chatActivity;
	}

	@Override
	public void onClick(View v) 
	{
        ChatFragment.showPickerDialog(owner);
	}
	
	
}
