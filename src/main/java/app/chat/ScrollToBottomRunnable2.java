package app.chat;

import android.os.Handler;

final class ScrollToBottomRunnable2 implements Runnable {
  private ConversationActivity conversation;
  private Handler handler;
  
  ScrollToBottomRunnable2(ConversationActivity c, Handler h) {
    conversation = c;
    handler = h;
  }
  
  @Override  
  public final void run() {
    conversation.messageList.smoothScrollToPosition(conversation.messages.size() - 1);
    handler.removeCallbacks(this);
  }
}
