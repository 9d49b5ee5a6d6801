package app.chat;

import android.content.DialogInterface;

final class IdNotFoundOkListener implements DialogInterface.OnClickListener {
  private BuddiesFragment.PqChatIdLookupTask listener;
  
  IdNotFoundOkListener(BuddiesFragment.PqChatIdLookupTask b) {
    listener = b;
  }
  
  @Override
  public final void onClick(DialogInterface d, int which) {
  }
}
