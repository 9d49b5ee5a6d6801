/*
 * Closes the dialog it was built with whenever the view it listens to is clicked.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    private Dialog dialog;

    public DismissClickListener(Dialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
