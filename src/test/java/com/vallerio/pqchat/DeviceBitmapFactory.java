package com.vallerio.pqchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * BitmapFactory as on a device, for the host (robolectric.properties): a file that does not decode,
 * such as a picture a background task is still writing, gives null, and so does no stream at all (a
 * download that got no answer). Robolectric's own decoder throws instead.
 */
@Implements(BitmapFactory.class)
public class DeviceBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String path) {
        return decodeFile(path, null);
    }

    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            // Robolectric's decoder throws on a file it cannot decode. A device gives null, so the
            // exception becomes null.
            return ShadowBitmapFactory.decodeFile(path, options);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        return decodeStream(is, null, null);
    }

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options options) {
        // A null stream gives null before the decoder is reached.
        return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, options);
    }
}
