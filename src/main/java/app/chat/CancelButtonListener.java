/*
 * Click handler for the number picker's cancel button; a click cancels the dialog without choosing
 * an item.
 */
package app.chat;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener {
    private NumberPickerDialog dialog;

    CancelButtonListener(NumberPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
