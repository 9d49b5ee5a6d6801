/*
 * Dialog click listener that keeps a FolderNameActivity; its onClick uses neither the click nor
 * the owner.
 */
package app.chat;

import android.content.DialogInterface;

final class FolderAlertOkListener implements DialogInterface.OnClickListener {
  private FolderNameActivity owner;
  
  FolderAlertOkListener(FolderNameActivity f) {
    owner = f;
  }
  
  @Override
  public final void onClick(DialogInterface d, int which) {
  }
}
