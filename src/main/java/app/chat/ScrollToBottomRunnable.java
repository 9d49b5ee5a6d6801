/*
 * Scrolls a GroupConversationActivity's message list smoothly to the last message, then removes
 * any pending posts of itself from the handler.
 */
package app.chat;

import android.os.Handler;

final class ScrollToBottomRunnable implements Runnable {
  private GroupConversationActivity activity;
  private Handler handler;
  
  ScrollToBottomRunnable(GroupConversationActivity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
  }
  
  @Override  
  public final void run() {
    // Targets the last index, size minus one; an empty list gives -1.
    activity.messageList.smoothScrollToPosition(activity.messages.size() - 1);
    handler.removeCallbacks(this);
  }
}
