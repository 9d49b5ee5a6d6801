/*
 * Starts SelectionActivity for a result with request code 106 from the fragment reached through
 * the add-buddy dialog's holder, then dismisses the dialog.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

final class EnterIdClickListener implements View.OnClickListener {
    private AddBuddyDialog dialog;

    EnterIdClickListener(AddBuddyDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(final View v) {
        Intent intent = new Intent(dialog.holder.host.fragment.context, SelectionActivity.class);
        dialog.holder.host.fragment.startActivityForResult(intent, 106);
        dialog.dismiss();
    }
}
