package app.chat;

import android.view.View;

final class CancelDialogListener implements View.OnClickListener {
  private DeleteMessageDialog dialog;
  
  CancelDialogListener(DeleteMessageDialog d) {
    dialog = d;
  }
  
  @Override
  public final void onClick(View v) {
    dialog.cancel();
  }
}
