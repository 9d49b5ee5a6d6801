/*
 * Shows the nine timer labels as a single-choice list with the stored index checked. Tapping a row
 * stores that index at once, updates the activity's timer row if it has one, and closes the
 * dialog. Cancel closes it with nothing stored.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

/**
 * Chooses the default self-destruct timer: the index into the conversations' timer list, kept
 * under "d3" (default 1, 30 seconds), which new chats start with.
 */
public final class TimerDialog extends Dialog {

    public TimerDialog(final BaseActivity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.list_dialog);
        ((TextView) findViewById(R.id.title)).setText(R.string.message_timer);
        final SharedPreferences prefs = activity.getSharedPreferences("a1", Context.MODE_PRIVATE);
        final String[] labels = labels(activity);
        ListView list = (ListView) findViewById(R.id.items);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, labels));
        // With no value stored, index 1 is checked, which is labels[1], 30 seconds.
        list.setItemChecked(prefs.getInt("d3", 1), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit() writes synchronously, so the value is stored before the dialog goes
                // away.
                prefs.edit().putInt("d3", position).commit();
                // The settings tab shows the choice in its timer row.
                TextView value = (TextView) activity.findViewById(R.id.timer_value);
                // Null when the activity's current layout has no timer_value view; the stored
                // choice still holds then.
                if (value != null) {
                    value.setText(labels[position]);
                }
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /** The timer options in the order of the conversations' timer lists. */
    static String[] labels(Context c) {
        // Nine entries, indexes 0 to 8. The index, not the text, is what gets stored, so inserting
        // or reordering entries changes what stored values mean.
        return new String[] {"15 " + c.getString(R.string.seconds), "30 " + c.getString(R.string.seconds),
                "1 " + c.getString(R.string.minute_only), "5 " + c.getString(R.string.minutes),
                "30 " + c.getString(R.string.minutes), "1 " + c.getString(R.string.hour_only),
                "4 " + c.getString(R.string.hours), "1 " + c.getString(R.string.day), "7 " + c.getString(R.string.days)};
    }
}
