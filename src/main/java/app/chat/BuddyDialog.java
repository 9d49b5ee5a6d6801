/*
 * Builds one of two full-screen translucent popups. One shows an invitation message with an OK
 * button that closes it. The other offers cancel, unfriend and full-delete buttons for a contact,
 * each wired to a listener bound to this dialog, the last two also to the contact.
 */
package app.chat;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

public final class BuddyDialog extends Dialog {
    public BuddyDialog(BaseActivity activity, String message) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.setContentView(R.layout.popup);
        ((TextView)this.findViewById(R.id.title)).setText(activity.getResources().getString(R.string.buddy_invite));
        ((TextView)this.findViewById(R.id.message)).setText(message);
        (((Button)this.findViewById(R.id.ok))).setOnClickListener(new DismissClickListener(this));
    }

    public BuddyDialog(Contact contact) {
        // The removal popup takes its context from PQChat.getInstance() rather than from a calling
        // activity, so it needs only the contact.
        super(PQChat.getInstance(), android.R.style.Theme_Translucent_NoTitleBar);
        this.setContentView(R.layout.buddy_delete);
        Button cancelButton = (Button)this.findViewById(R.id.delete_cancel);
        Button unfriendButton = (Button)this.findViewById(R.id.delete_unfriend);
        Button deleteFullButton = (Button)this.findViewById(R.id.delete_full);
        cancelButton.setOnClickListener(new DialogCancelClickListener(this));
        unfriendButton.setOnClickListener(new UnfriendClickListener(this, contact));
        deleteFullButton.setOnClickListener(new BuddyActionClickListener(this, contact));
    }
}
