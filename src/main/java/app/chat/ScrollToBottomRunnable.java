package app.chat;

import android.os.Handler;

final class ScrollToBottomRunnable implements Runnable {
  private GroupConversationActivity holder;
  private Handler handler;
  
  ScrollToBottomRunnable(GroupConversationActivity g, Handler h) {
    holder = g;
    handler = h;
  }
  
  @Override  
  public final void run() {
    holder.messageList.smoothScrollToPosition(holder.messages.size() - 1);
    handler.removeCallbacks(this);
  }
}
