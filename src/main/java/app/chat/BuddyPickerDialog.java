package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

/**
 * Single-choice buddy picker: a tap on an accepted buddy hands the buddy's login to the listener
 * (PickerItemClickListener). With withAction the dialog also offers the listener's second action, to
 * keep a copy of the message in the locker (PickerActionClickListener).
 */
public final class BuddyPickerDialog extends Dialog {

    /** What the picker reports: the chosen buddy, or the extra action. */
    public interface LoginCallback {
        void onItemSelected(String login);

        void onActionPerformed();
    }

    /**
     * Set by the caller after construction. The item and action listeners read it when tapped, so
     * it must be set before the dialog is shown.
     */
    public LoginCallback listener;
    final BuddyAdapter adapter;

    public BuddyPickerDialog(Context activity, boolean withAction) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.forward_dialog);
        ((TextView) findViewById(R.id.title)).setText(R.string.forward_to);
        adapter = new BuddyAdapter(true);
        ListView list = (ListView) findViewById(R.id.items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new PickerItemClickListener(this));
        Button action = (Button) findViewById(R.id.ok);
        action.setOnClickListener(new PickerActionClickListener(this));
        // Without withAction the button is GONE, so onActionPerformed cannot be reached from this
        // dialog.
        action.setVisibility(withAction ? View.VISIBLE : View.GONE);
        findViewById(R.id.cancel).setOnClickListener(new PickerCancelClickListener(this));
    }
}
