/*
 * Sends the cancel and up buttons to FolderNameActivity.handleClick, which tells them apart by
 * view id.
 */
package app.chat;

import android.view.View;

final class FolderButtonClickListener implements View.OnClickListener {
  private FolderNameActivity activity;
  
  FolderButtonClickListener(FolderNameActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View v) {
    FolderNameActivity.handleClick(activity, v);
  }
}
