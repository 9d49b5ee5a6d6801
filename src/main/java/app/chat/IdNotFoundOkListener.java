/*
 * Dialog click listener that holds a BuddiesFragment.PqChatIdLookupTask; its onClick takes no
 * action on the click or the task.
 */
package app.chat;

import android.content.DialogInterface;

final class IdNotFoundOkListener implements DialogInterface.OnClickListener {
  private BuddiesFragment.PqChatIdLookupTask task;
  
  IdNotFoundOkListener(BuddiesFragment.PqChatIdLookupTask task) {
    this.task = task;
  }
  
  @Override
  public final void onClick(DialogInterface d, int which) {
  }
}
