/*
 * The locker menu's delete button: a tap only asks LockerFragment to show its delete confirmation.
 */
package app.chat;

import android.view.View;

final class LockerDeleteClickListener implements View.OnClickListener {
  private LockerFragment fragment;
  
  LockerDeleteClickListener(LockerFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public final void onClick(View v) {
    LockerFragment.showDeleteDialog(fragment);
  }
}
