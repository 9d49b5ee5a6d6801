package app.chat;

import android.content.DialogInterface;

final class DialogDismissListener2 implements DialogInterface.OnClickListener {
  private FolderNameActivity owner;
  
  DialogDismissListener2(FolderNameActivity f) {
    owner = f;
  }
  
  @Override
  public final void onClick(DialogInterface d, int which) {
  }
}
