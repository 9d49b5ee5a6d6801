package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

/**
 * Lists the chat font sizes with the stored one ("d2", index 0 to 4, default 1) checked; picking
 * one stores it through editor (FontSizeClickListener) and tells the settings tab.
 */
public final class FontSizeDialog extends Dialog {
    public SharedPreferences.Editor editor;

    public FontSizeDialog(BaseActivity activity, FontSizeListener listener) {
        // A translucent theme without a title: the list_dialog layout draws its own title and
        // cancel button.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.list_dialog);
        ((TextView) findViewById(R.id.title)).setText(R.string.font_size);
        SharedPreferences prefs = activity.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // The editor is public so FontSizeClickListener can store the picked index through it.
        editor = prefs.edit();
        ListView list = (ListView) findViewById(R.id.items);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice,
                activity.getResources().getStringArray(R.array.font_sizes)));
        // With nothing stored, row 1 is checked, which matches the default named above.
        list.setItemChecked(prefs.getInt("d2", 1), true);
        list.setOnItemClickListener(new FontSizeClickListener(this, listener));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling leaves "d2" unchanged and never notifies the listener.
                cancel();
            }
        });
    }

    /** Carries the settings tab that shows the chosen size. */
    public static final class FontSizeListener {
        final SettingsFragment target;

        public FontSizeListener(SettingsFragment target) {
            this.target = target;
        }
    }
}
