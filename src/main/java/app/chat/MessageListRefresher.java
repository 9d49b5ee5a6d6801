package app.chat;

/**
 * Refreshes the chat's message list. If an entry is given and not yet listed, it is added first.
 */
final class MessageListRefresher implements Runnable {
  private ConversationActivity owner;
  private CacheEntry added;
  
  MessageListRefresher(ConversationActivity c) {
    owner = c;
  }
  
  /** Adds entry to the list first (a message received on another thread). */
  MessageListRefresher(ConversationActivity c, CacheEntry entry) {
    owner = c;
    added = entry;
  }
  
  @Override
  public final void run() {
    if (added != null) {
      // A message stored as the chat opened is listed by the chat's first load already.
      for (CacheEntry listed : owner.messages)
        if (listed.rowId == added.rowId)
          return;
      // A new entry is appended at the end of the list.
      owner.messages.add(added);
    }
    // The list is replaced before the notify, so the view redraws from the new messages.
    owner.messageAdapter.setMessages(owner.messages);
    owner.messageAdapter.notifyDataSetChanged();
  }
}
