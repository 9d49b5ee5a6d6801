/*
 * Translucent, untitled dialog listing the given strings. Tapping one stores it in selectedItem
 * and dismisses the dialog, while the cancel button cancels it without choosing.
 */
package app.chat;

import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.vallerio.pqchat.R;

import java.util.ArrayList;

public final class NumberPickerDialog extends Dialog {
    public String selectedItem;

    public NumberPickerDialog(BaseActivity activity, ArrayList numbers) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.multi_number);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new CancelButtonListener(this));
        ListView listView = (ListView) findViewById(R.id.items);
        listView.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, numbers));
        listView.setDividerHeight(0);
        // The same list instance feeds both the adapter and the click listener, so a clicked
        // position maps to the item shown there.
        listView.setOnItemClickListener(new NumberItemClickListener(this, numbers));
    }
}
