/*
 * Accepts a folder name only when the input is non-empty, returning the full path with RESULT_OK
 * and finishing the activity; empty input leaves the screen open.
 */
package app.chat;

import android.app.Activity;
import android.view.View;

final class FolderNameConfirmListener implements View.OnClickListener {
  private FolderNameActivity owner;
  
  FolderNameConfirmListener(FolderNameActivity f) {
    owner = f;
  }
  
  @Override
  public final void onClick(View v) {
    if (owner.nameInput.getText().length() > 0) {
      // Builds the path from folderPath plus "/" plus the typed name, so /sdcard/x with "logs"
      // gives /sdcard/x/logs.
      owner.getIntent().putExtra("RESULT_PATH", owner.folderPath + "/" + owner.nameInput.getText());
      owner.setResult(Activity.RESULT_OK, owner.getIntent());
      owner.finish();      
    }
  }
}
