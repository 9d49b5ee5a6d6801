package app.chat;

import android.view.View;

final class ViewOwnerClickListener implements View.OnClickListener {
  private ChatFragment owner;
  
  ViewOwnerClickListener(ChatFragment c) {
    owner = c;
  }
  
  @Override
  public final void onClick(View v) {
    ChatFragment.showConfirmDialog(owner);
  }
}
