/*
 * On a click, asks the dialog's listener to pick a photo and then dismisses the dialog.
 */
package app.chat;

import android.view.View;

final class GalleryClickListener implements android.view.View.OnClickListener {
    private PhotoChooserDialog dialog;

    GalleryClickListener(PhotoChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.listener.onPickPhoto();
        this.dialog.dismiss();
    }
}
