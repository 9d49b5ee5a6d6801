package app.chat;

import android.view.View;

final class LockerDeleteClickListener implements View.OnClickListener {
  private ChatFragment fragment;
  
  LockerDeleteClickListener(ChatFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public final void onClick(View v) {
    ChatFragment.showConfirmDialog(fragment);
  }
}
