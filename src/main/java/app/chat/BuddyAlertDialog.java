package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

/**
 * The app's translucent popups, each built by its constructor: a titled message with OK, an
 * invitation by SMS for a number that has no account, a buddy request to accept or decline, the
 * members who received, read or acknowledged a group message, and an upload in progress.
 */
public final class BuddyAlertDialog extends Dialog {

    /** A message with an OK button; message may be left null and set later on R.id.message. */
    public BuddyAlertDialog(Context context, String title, String message) {
        // All these popups use the translucent theme without a title bar, so any title shown comes
        // from the layout's own R.id.title view.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.popup);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        // A null title is set to GONE, so the empty view takes no space above the message.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.message)).setText(message);
        ((Button) findViewById(R.id.ok)).setOnClickListener(new DismissClickListener(this));
    }

    /** A message without a title. */
    public BuddyAlertDialog(LoginActivity activity, String message) {
        this(activity, null, message);
    }

    /** No account uses this number: offers to invite it by SMS. */
    public BuddyAlertDialog(BaseActivity activity, String address) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.question_popup);
        ((TextView) findViewById(R.id.title)).setText(activity.getResources().getString(R.string.buddy_invite));
        ((TextView) findViewById(R.id.description)).setText(address + "\n\n"
                + activity.getResources().getString(R.string.buddy_not_found));
        // The question layout's OK button is relabelled from its default text to the invite text.
        Button invite = (Button) findViewById(R.id.ok);
        invite.setText(R.string.invite);
        // The listener is given the same address that the description shows, so the SMS goes to
        // that number.
        invite.setOnClickListener(new InviteSmsClickListener(this, address));
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new DismissClickListener(this));
    }

    /** A buddy request received from contact: accept, decline or decide later. */
    public BuddyAlertDialog(Contact contact) {
        // The context comes from PQChat.getInstance() and not from an activity, so the caller
        // needs no activity to raise this popup.
        super(PQChat.getInstance(), android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.buddy_request);
        ((TextView) findViewById(R.id.title)).setText(R.string.buddy_request_title);
        ((TextView) findViewById(R.id.message)).setText(BuddyAdapter.displayName(contact) + "\n"
                + getContext().getResources().getString(R.string.buddy_request));
        ((Button) findViewById(R.id.accept)).setOnClickListener(new AcceptRequestClickListener(this, contact));
        ((Button) findViewById(R.id.decline)).setOnClickListener(new DeclineRequestClickListener(this, contact));
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new DialogCancelClickListener(this));
    }

    /** mode 0: members a group message was delivered to, 1: who read it, 2: who acknowledged it. */
    public BuddyAlertDialog(GroupConversationActivity activity, int mode, ArrayList<ContactInfo> members) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.delivery_popup);
        // Any mode other than 0 or 1 gets the acknowledged title. The same mode is handed to
        // ContactTimeAdapter, so both must agree on what it means.
        int title = mode == 0 ? R.string.delivered_to : mode == 1 ? R.string.displayed_by : R.string.acknowledged_by;
        ((TextView) findViewById(R.id.title)).setText(title);
        ((ListView) findViewById(R.id.items)).setAdapter(new ContactTimeAdapter(members, mode));
        ((Button) findViewById(R.id.ok)).setOnClickListener(new DismissClickListener(this));
    }

    /** The verification video is being uploaded; the activity closes it. */
    public BuddyAlertDialog(VideoRecordActivity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.progress_popup);
        // Not cancelable, so the back key cannot close it. It stays open until the activity
        // dismisses it.
        setCancelable(false);
    }
}
