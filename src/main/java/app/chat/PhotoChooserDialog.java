/*
 * Builds its layout in code rather than from a resource: a vertical LinearLayout holding a camera
 * button and a gallery button, set as the dialog's content view.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Asks where the profile photo comes from: the camera or the gallery. The choice goes to the
 * listener; either button closes the dialog.
 */
public final class PhotoChooserDialog extends Dialog {

    public interface OnChoiceListener {
        void onTakePhoto();

        void onPickPhoto();
    }

    /**
     * Must be set before Take photo is tapped, because that button's handler calls it with no null
     * check.
     */
    OnChoiceListener listener;

    public PhotoChooserDialog(Activity activity) {
        super(activity);
        setTitle("Profile photo");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button camera = new Button(activity);
        camera.setText("Take photo");
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so the choice is handed on while the dialog is
                // still open.
                listener.onTakePhoto();
                dismiss();
            }
        });
        layout.addView(camera);
        Button gallery = new Button(activity);
        gallery.setText("Choose from gallery");
        // The gallery button's click goes to a separate GalleryClickListener built around this
        // dialog, unlike the camera button's inline handler.
        gallery.setOnClickListener(new GalleryClickListener(this));
        layout.addView(gallery);
        setContentView(layout);
    }
}
