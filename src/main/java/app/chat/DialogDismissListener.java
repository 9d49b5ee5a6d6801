package app.chat;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
  private BuddiesFragment.PqChatIdLookupTask listener;
  
  DialogDismissListener(BuddiesFragment.PqChatIdLookupTask b) {
    listener = b;
  }
  
  @Override
  public final void onClick(DialogInterface d, int which) {
  }
}
