package app.chat;

import android.content.DialogInterface;

import com.vallerio.pqchat.Main;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    private Main.UpdateChecker host;

    public NoOpDialogClickListener(Main.UpdateChecker checker) {
        host = checker;
    }

    /**
     * Tapping this button only closes the dialog and performs no other action.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
    }
}
