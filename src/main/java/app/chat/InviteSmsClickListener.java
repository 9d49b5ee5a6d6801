package app.chat;

import android.content.Intent;
import android.view.View;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

final class InviteSmsClickListener implements View.OnClickListener
{
   /**
    * Creates listener that sends an invite SMS
    * 
    * @param dialog
    *           parent, dismissed after click
    * @param address
    *           recipient of the SMS
    */
   InviteSmsClickListener(BuddyAlertDialog dialog, String address)
   {
      super();

      this.dialog = dialog;
      this.address = address;
   }

   /**
    * Parent dialog
    */
   private BuddyAlertDialog dialog;

   /**
    * Address to send the invite SMS to
    */
   private String address;

   public final void onClick(View view)
   {
      // Uses the SMS compose MIME type with the address and body passed as extras, rather than an
      // sms: URI.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setType("vnd.android-dir/mms-sms");

      intent.putExtra("address", this.address);
      intent.putExtra("sms_body", PQChat.getContext().getString(R.string.invite_sms));
      // Needed because the start goes through the context from PQChat.getContext(), which may not
      // be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PQChat.getContext().startActivity(intent);

      // The dialog closes only after the SMS screen has been started; if startActivity throws, it
      // stays open.
      this.dialog.dismiss();
   }

}
