package app.chat;

/**
 * Pushes the activity's current message list into its adapter and redraws; meant for the UI
 * thread.
 */
final class AdapterRefreshRunnable implements Runnable {

	private GroupConversationActivity activity;
	private CacheEntry added;
	
	AdapterRefreshRunnable (GroupConversationActivity act) {
		activity = act;
	}
	
	/** Adds entry to the list first (a message received on another thread). */
	AdapterRefreshRunnable (GroupConversationActivity act, CacheEntry entry) {
		activity = act;
		added = entry;
	}
	
	@Override
	public final void run() {
		if (added != null) {
			// A message stored as the chat loaded its rows is listed by that load already.
			for (CacheEntry listed : activity.messages)
				if (listed.rowId == added.rowId)
					return;
			activity.messages.add(added);
		}
    	activity.messageAdapter.setMessages(activity.messages);
    	activity.messageAdapter.notifyDataSetChanged();
	}
	
}
