/*
 * Opens the number-entry screen from the add-buddy dialog and then closes the dialog.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

/** "Enter number": AddBuddyActivity returns the number as "e1" (request 105). */
final class InputClickListener implements View.OnClickListener {
    private AddBuddyDialog dialog;

    InputClickListener(AddBuddyDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(View v) {
        // The fragment's context and launch are used, so its onActivityResult receives request
        // 105.
        Intent intent = new Intent(dialog.holder.host.fragment.context, AddBuddyActivity.class);
        dialog.holder.host.fragment.startActivityForResult(intent, 105);
        dialog.dismiss();
    }
}
