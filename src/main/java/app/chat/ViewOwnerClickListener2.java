package app.chat;

import android.view.View;

final class ViewOwnerClickListener2 implements View.OnClickListener {
  private FolderNameActivity owner;
  
  ViewOwnerClickListener2(FolderNameActivity f) {
    owner = f;
  }
  
  @Override
  public final void onClick(View v) {
    FolderNameActivity.handleClick(owner, v);
  }
}
