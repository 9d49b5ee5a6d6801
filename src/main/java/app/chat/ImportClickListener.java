/*
 * Opens the system contact picker from the add-buddy dialog and then closes the dialog.
 */
package app.chat;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/** "From contacts": picks a phone contact; BuddiesFragment reads its numbers (request 104). */
final class ImportClickListener implements View.OnClickListener {
    private AddBuddyDialog dialog;

    ImportClickListener(AddBuddyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Started through the fragment, so the fragment's onActivityResult gets the pick; the
        // dialog is dismissed only after the launch.
        dialog.holder.host.fragment.startActivityForResult(intent, 104);
        dialog.dismiss();
    }
}
