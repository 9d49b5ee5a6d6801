package app.chat;

import android.content.DialogInterface;

/** When the number picker closes, the chosen number (none if it was cancelled) is looked up. */
final class PhoneChooserDismissListener implements DialogInterface.OnDismissListener {
    private BuddiesFragment fragment;
    private NumberPickerDialog dialog;

    PhoneChooserDismissListener(BuddiesFragment fragment, NumberPickerDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        // Dismiss also fires on cancel; a null selection means nothing was chosen, so no number is
        // looked up.
        if (dialog.selectedItem != null) {
            fragment.inviteByNumber(dialog.selectedItem);
        }
    }
}
