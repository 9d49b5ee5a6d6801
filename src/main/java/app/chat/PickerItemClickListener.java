/*
 * Reports the username of a tapped picker row to the dialog's listener, then closes the dialog.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class PickerItemClickListener implements AdapterView.OnItemClickListener
{
    private BuddyPickerDialog dialog;

    PickerItemClickListener(BuddyPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        // The size and null checks skip the callback for a missing row or absent listener, but the
        // dialog is still dismissed.
        if (dialog.adapter.items.size() > position && dialog.adapter.items.get(position) != null && dialog.listener != null)
        {
            dialog.listener.onItemSelected(dialog.adapter.items.get(position).username);
        }
        dialog.dismiss();
    }

}
