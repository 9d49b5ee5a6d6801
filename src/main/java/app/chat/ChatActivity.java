package app.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import java.io.File;

/**
 * Shows a stored chat image full screen with pinch zoom (ZoomImageView). Extra "d1" names the
 * image in the image storage folder; a tap closes the screen.
 */
public final class ChatActivity extends Activity implements View.OnClickListener {
    ZoomImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ZoomImageView(this);
        // An opaque black background fills the screen around the image.
        imageView.setBackgroundColor(0xff000000);
        imageView.setOnClickListener(this);
        setContentView(imageView);
        String name = getIntent().getStringExtra("d1");
        File file = name != null ? AppUtils.getStorageFile(AppUtils.imageType, name) : null;
        // The file's name must equal the extra exactly, so a name carrying a directory part fails
        // this check and nothing is shown.
        if (file != null && file.exists() && file.getName().equals(name)) {
            try {
                // The stored bytes pass through x.ᵩ.ˋ before decoding. A null result, or bytes
                // that do not decode to a bitmap, leave the screen black.
                byte[] plain = x.ᵩ.ˋ(ByteUtil.readFile(file.getPath()));
                Bitmap bitmap = plain != null ? BitmapFactory.decodeByteArray(plain, 0, plain.length) : null;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        onTap();
    }

    /** A confirmed single tap (GestureTouchListener, or the image's own click). */
    final void onTap() {
        finish();
    }
}
