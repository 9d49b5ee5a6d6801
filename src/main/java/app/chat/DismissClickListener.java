package app.chat;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    private BuddyAlertDialog dialog;

    public DismissClickListener(BuddyAlertDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
