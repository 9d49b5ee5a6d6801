package app.chat;

final class ConversationRefreshRunnable2 implements Runnable {
  private ConversationActivity owner;
  
  ConversationRefreshRunnable2(ConversationActivity c) {
    owner = c;
  }
  
  @Override
  public final void run() {
    owner.messageAdapter.setMessages(owner.messages);
    owner.messageAdapter.notifyDataSetChanged();
  }
}
