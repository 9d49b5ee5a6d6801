/*
 * A full-screen translucent dialog offering to cancel, delete locally, or delete everywhere. Each
 * constructor inflates its own layout and then looks up buttons by the ids cancel, del_local and,
 * in most layouts, del_all, so every layout used must contain those ids or findViewById returns
 * null and the setOnClickListener call fails. Each click listener is built with this dialog, and
 * the public listener field holds the external handler set after construction.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.vallerio.pqchat.R;

public final class DeleteMessageDialog extends Dialog
{
   public DeleteMessageDialog(Activity activity)
   {
      super(activity, android.R.style.Theme_Translucent_NoTitleBar);

      // Default layout, with all three buttons wired.
      setContentView(R.layout.del_mess);

      Button button = (Button)findViewById(R.id.cancel);
      button.setOnClickListener(new DeleteDialogCancelListener(this));

      button = (Button)findViewById(R.id.del_local);
      button.setOnClickListener(new DeleteLocalClickListener(this));

      button = (Button)findViewById(R.id.del_all);
      button.setOnClickListener(new DeleteAllClickListener(this));
   }

   /**
    * External deletion handler
    */
   public DeleteListener listener;

   public DeleteMessageDialog(Activity activity, int type)
   {
      super(activity, android.R.style.Theme_Translucent_NoTitleBar);

      // Only type 0 picks the exit layout; any other value, such as 1 or -1, falls through to the
      // group delete layout.
      if (type == 0)
      {
         setContentView(R.layout.group_exit);
      }
      else
      {
         setContentView(R.layout.group_delete);
      }
      Button button = (Button)findViewById(R.id.cancel);
      button.setOnClickListener(new DeleteDialogCancelListener(this));

      button = (Button)findViewById(R.id.del_local);
      button.setOnClickListener(new DeleteLocalClickListener(this));

      button = (Button)findViewById(R.id.del_all);
      button.setOnClickListener(new DeleteAllClickListener(this));
   }

   public DeleteMessageDialog(Activity activity, byte mode)
   {
      super(activity, android.R.style.Theme_Translucent_NoTitleBar);

      // The byte overload uses the locker layout and wires only cancel and local delete, so no
      // del_all button is looked up.
      setContentView(R.layout.locker_del_mess);

      Button button = (Button)findViewById(R.id.cancel);
      button.setOnClickListener(new DeleteDialogCancelListener(this));

      button = (Button)findViewById(R.id.del_local);
      button.setOnClickListener(new DeleteLocalClickListener(this));
   }

   /**
    * Two callbacks, one for each delete button; the cancel button has no counterpart here.
    */
   public interface DeleteListener 
   {

      void onDeleteLocal();

      void onDeleteAll();
   }

   /**
    * Creates dialog with two delete options, the second one titled by the given text
    */
   public DeleteMessageDialog(Context context, String title)
   {

      super(context, android.R.style.Theme_Translucent_NoTitleBar);

      setContentView(R.layout.messages_group_delete);

      Button button = (Button)findViewById(R.id.cancel);
      button.setOnClickListener(new DeleteDialogCancelListener(this));

      button = (Button)findViewById(R.id.del_local);
      button.setOnClickListener(new DeleteLocalClickListener(this));

      button = (Button)findViewById(R.id.del_all);
      // The caller's title replaces the del_all button label before its click listener is
      // attached.
      button.setText(title);
      button.setOnClickListener(new DeleteAllClickListener(this));

   }

}
