package app.chat;

final class ConversationRefreshRunnable2 implements Runnable {
  private ConversationActivity owner;
  private CacheEntry added;
  
  ConversationRefreshRunnable2(ConversationActivity c) {
    owner = c;
  }
  
  /** Adds entry to the list first (a message received on another thread). */
  ConversationRefreshRunnable2(ConversationActivity c, CacheEntry entry) {
    owner = c;
    added = entry;
  }
  
  @Override
  public final void run() {
    if (added != null) {
      // A message stored as the chat opened is listed by the chat's first load already.
      for (CacheEntry listed : owner.messages)
        if (listed.index == added.index)
          return;
      owner.messages.add(added);
    }
    owner.messageAdapter.setMessages(owner.messages);
    owner.messageAdapter.notifyDataSetChanged();
  }
}
