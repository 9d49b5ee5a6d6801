/*
 * Puts a loaded profile photo into the Main activity's photo view and hides its loading indicator.
 */
package app.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.vallerio.pqchat.Main;

public final class MainPhotoLoadedListener implements ProfilePhotoLoader.OnPhotoLoadedListener
{
    private Main mainActivity;

    public MainPhotoLoadedListener()
    {
    }

    public MainPhotoLoadedListener(Main parent)
    {
        mainActivity = parent;
    }

    public final void onPhotoLoaded(Bitmap bitmap)
    {
        // A null bitmap keeps the current image, but the indicator is hidden in both cases.
        if (bitmap != null)
        {
            Main.getProfilePhoto(mainActivity).setImageBitmap(bitmap);
        }
        Main.getProfileLoading(mainActivity).setVisibility(View.GONE);
    }
}
