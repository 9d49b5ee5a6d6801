/*
 * Runnable that hands the activity's current message list to its adapter, then tells the adapter
 * to redraw.
 */
package app.chat;

final class ListRefreshRunnable implements Runnable {

	private GroupConversationActivity activity;
	
	ListRefreshRunnable (GroupConversationActivity act) {
		activity = act;
	}
	
	@Override
	public final void run() {
    	activity.messageAdapter.setMessages(activity.messages);
    	activity.messageAdapter.notifyDataSetChanged();
	}
}
