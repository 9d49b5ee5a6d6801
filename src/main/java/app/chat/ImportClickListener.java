package app.chat;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/** "From contacts": picks a phone contact; BuddiesFragment reads its numbers (request 104). */
final class ImportClickListener implements View.OnClickListener {
    private ContextMenuDialog dialog;

    ImportClickListener(ContextMenuDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        dialog.holder.host.activity.startActivityForResult(intent, 104);
        dialog.dismiss();
    }
}
