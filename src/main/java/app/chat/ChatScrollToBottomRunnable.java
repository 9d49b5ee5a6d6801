/*
 * Scrolls a ConversationActivity's message list smoothly to its last message, then takes itself
 * off its handler's queue.
 */
package app.chat;

import android.os.Handler;

final class ChatScrollToBottomRunnable implements Runnable {
  private ConversationActivity conversation;
  private Handler handler;
  
  ChatScrollToBottomRunnable(ConversationActivity c, Handler h) {
    conversation = c;
    handler = h;
  }
  
  @Override  
  public final void run() {
    conversation.messageList.smoothScrollToPosition(conversation.messages.size() - 1);
    // Drops any further pending posts of this same runnable.
    handler.removeCallbacks(this);
  }
}
