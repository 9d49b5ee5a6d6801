package app.chat;

import android.content.DialogInterface;

import com.vallerio.pqchat.Main;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    private Main.UpdateChecker host;

    public NoOpDialogClickListener(Main.UpdateChecker checker) {
        host = checker;
    }

    /** The OK of a notice shown by an activity (invalid number, blank name): it only closes. */
    public NoOpDialogClickListener(android.app.Activity activity) {
    }

    /**
     * Tapping this button only closes the dialog and performs no other action.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
    }
}
