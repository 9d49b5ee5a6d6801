/*
 * Shows the contact-import layout as a translucent, title-less dialog and wires its four buttons
 * to listeners that each receive this dialog. OpenerHolder can carry the AddBuddyClickListener
 * that opened the menu.
 */
package app.chat;

import android.app.Dialog;
import android.widget.Button;

import com.vallerio.pqchat.R;

public final class AddBuddyDialog extends Dialog
{
    OpenerHolder holder;

    public AddBuddyDialog(BaseActivity activity)
    {
        // The translucent theme lets the activity behind show through around the layout.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.contact_import);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(new DialogCancelListener(this));
        ((Button)findViewById(R.id.b_import)).setOnClickListener(new ImportClickListener(this));
        ((Button)findViewById(R.id.b_input)).setOnClickListener(new InputClickListener(this));
        ((Button)findViewById(R.id.pqchatid_input)).setOnClickListener(new EnterIdClickListener(this));
    }

    /**
     * Carries the listener that opened the menu. The no-arg constructor leaves host null.
     */
    public static final class OpenerHolder
    {
        AddBuddyClickListener host;

        public OpenerHolder()
        {
        }

        OpenerHolder(AddBuddyClickListener target)
        {
            this.host = target;
        }
    }
}
