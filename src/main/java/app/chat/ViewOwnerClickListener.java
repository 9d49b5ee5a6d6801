package app.chat;

import android.view.View;

final class ViewOwnerClickListener implements View.OnClickListener {
  private LockerFragment owner;
  
  ViewOwnerClickListener(LockerFragment c) {
    owner = c;
  }
  
  @Override
  public final void onClick(View v) {
    LockerFragment.showDeleteDialog(owner);
  }
}
