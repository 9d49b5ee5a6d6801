package app.chat;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Copies the tapped entry into the dialog, then dismisses it.
 */
final class NumberItemClickListener implements AdapterView.OnItemClickListener {
    private NumberPickerDialog dialog;
    private ArrayList items;

    NumberItemClickListener(NumberPickerDialog dialog, ArrayList items) {
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the same list the adapter shows, so it must not change while open.
        this.dialog.selectedItem = (String) this.items.get(position);
        this.dialog.dismiss();
    }
}
