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

    NumberItemClickListener(NumberPickerDialog numberPickerDialog, ArrayList arrayList) {
        this.dialog = numberPickerDialog;
        this.items = arrayList;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Position i indexes the same list the adapter shows, so it must not change while open.
        this.dialog.selectedItem = (String) this.items.get(i);
        this.dialog.dismiss();
    }
}
