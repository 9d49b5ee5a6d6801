package app.chat;

/**
 * Pushes the activity's current message list into its adapter and redraws; meant for the UI
 * thread.
 */
final class ListRefreshRunnable implements Runnable {

	private GroupConversationActivity gca;
	
	ListRefreshRunnable (GroupConversationActivity act) {
		gca = act;
	}
	
	@Override
	public final void run() {
		GroupConversationActivity act = this.gca;
    	act.messageAdapter.setMessages(act.messages);
    	act.messageAdapter.notifyDataSetChanged();
	}
}
