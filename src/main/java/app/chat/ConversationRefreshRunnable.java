package app.chat;

final class ConversationRefreshRunnable implements Runnable {
  private ConversationActivity owner;
  
  ConversationRefreshRunnable(ConversationActivity c) {
    owner = c;
  }
  
  @Override
  public final void run() {
    owner.messageAdapter.setMessages(owner.messages);
    owner.messageAdapter.notifyDataSetChanged();
  }
}
