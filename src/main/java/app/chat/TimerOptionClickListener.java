/*
 * Single-choice click handler for the conversation's timer list: it clears selected on every
 * option, marks only the clicked position and refreshes the adapter.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class TimerOptionClickListener implements AdapterView.OnItemClickListener
{
	private ConversationActivity host;

	TimerOptionClickListener(ConversationActivity instance)
	{
		this.host = instance;
	}
	
	@Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		for(int i=0; i<this.host.timerOptions.size(); i++)
		{
			this.host.timerOptions.get(i).selected = false;
			
			if(i==position)
				this.host.timerOptions.get(position).selected = true;
			
			this.host.timerAdapter.notifyDataSetChanged();
		}
	}
}
