package app.chat;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener
{

   /**
    * Creates listener that stores the dialog's value
    * 
    * @param dialog
    *           to read the value from and close
    * @param activity
    *           to store the value with
    */
   ConfirmClickListener(ParentDialogHolder dialog, PasscodeSettingsActivity activity)
   {
      super();

      this.dialog = dialog;
      this.target = activity;
   }

   private ParentDialogHolder dialog;

   private PasscodeSettingsActivity target;

   /**
    * The value is stored under the key "e6" before the dialog closes, so it is read while the
    * dialog is still alive.
    */
   public final void onClick(View view)
   {
      // save state
      CacheEntry.putStoredInt(target, "e6", dialog.value);
      // close dialog
      dialog.dismiss();
   }

}
