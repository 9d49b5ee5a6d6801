/*
 * Builds a group's 80x80 avatar by cutting each member photo to a mask shape and stacking the
 * pieces. composeAvatar picks masks and photo offsets by member count, drawMasked turns one photo
 * into a masked slice on a fixed background colour, and stackBitmaps draws the slices in list
 * order. Above four members the fourth slot becomes a "+N" badge. Through its one-argument
 * constructor the class also serves as a PIN pad unlock listener for a ConversationActivity.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.vallerio.pqchat.R;

import java.util.ArrayList;

public final class GroupAvatarBuilder implements PinPadView.UnlockListener {
    private ConversationActivity activity;

    /**
     * Leaves activity null, so an instance built this way is usable only for the static methods;
     * onUnlocked and onWiped need the activity.
     */
    public GroupAvatarBuilder() {
    }

    GroupAvatarBuilder(ConversationActivity activity) {
        this.activity = activity;
    }

    /**
     * Each branch makes one slice per slot with drawMasked and passes the list to stackBitmaps.
     * Two members use photos scaled to 100 pixels, three or more use 80. An empty list matches no
     * branch and yields null.
     */
    public static Bitmap composeAvatar(Context context, ArrayList<Bitmap> avatars) {
        Bitmap avatar = null;
        if (avatars.size() == 1) {
            avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask);
        } else if (avatars.size() == 2) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            // Offsets move each photo inside its 80x80 slice before the mask crops it; here both
            // go up 10 and 15 to opposite sides.
            bitmaps.add(drawMasked(avatars.get(0), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_2_a), new Point(-15, -10), 100));
            bitmaps.add(drawMasked(avatars.get(1), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_2_b), new Point(15, -10), 100));
            avatar = stackBitmaps(bitmaps);
        } else if (avatars.size() == 3) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            bitmaps.add(drawMasked(avatars.get(0), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_3_a), new Point(-30, -15), 80));
            bitmaps.add(drawMasked(avatars.get(1), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_3_b), new Point(30, -15), 80));
            bitmaps.add(drawMasked(avatars.get(2), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_3_c), new Point(0, 30), 80));
            avatar = stackBitmaps(bitmaps);
        } else if (avatars.size() == 4) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            bitmaps.add(drawMasked(avatars.get(0), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_a), new Point(-30, -30), 80));
            bitmaps.add(drawMasked(avatars.get(1), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_b), new Point(30, -30), 80));
            bitmaps.add(drawMasked(avatars.get(2), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_c), new Point(30, 30), 80));
            bitmaps.add(drawMasked(avatars.get(3), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_d), new Point(-30, 30), 80));
            avatar = stackBitmaps(bitmaps);
        } else if (avatars.size() > 4) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            bitmaps.add(drawMasked(avatars.get(0), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_a), new Point(-30, -30), 80));
            bitmaps.add(drawMasked(avatars.get(1), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_b), new Point(30, -30), 80));
            bitmaps.add(drawMasked(avatars.get(2), BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_d), new Point(-30, 30), 80));
            // The fourth quarter shows a "+N" badge for the remaining members
            int more = avatars.size() - 3;
            Bitmap badgeMask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.mask_4_c), 80, 80, true);
            Bitmap badge = Bitmap.createBitmap(badgeMask.getWidth(), badgeMask.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(badge);
            Paint paint = new Paint(1);
            // Same background colour as drawMasked fills with, so the badge matches the empty
            // areas of the other slices; kept, as there, only inside the mask's quarter.
            canvas.drawColor(-15877810);
            // DST_IN keeps the colour already drawn only where the mask is opaque; clearing the
            // xfermode afterwards lets the text draw normally.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(badgeMask, 0.0f, 0.0f, paint);
            paint.setXfermode(null);
            paint.setColor(Color.rgb(255, 255, 255));
            paint.setTextAlign(Paint.Align.LEFT);
            // more counts the members beyond the three photos shown, so seven members give "+4".
            // The font shrinks with more digits: under 10 at size 23, 10 to 99 at 20, 100 and up
            // at 16.
            if (more < 10) {
                paint.setTextSize(23.0f);
                canvas.drawText("+" + String.valueOf(more), 60.0f, 85.0f, paint);
            } else if (more >= 10 && more < 100) {
                paint.setTextSize(20.0f);
                canvas.drawText("+" + String.valueOf(more), 60.0f, 80.0f, paint);
            } else {
                paint.setTextSize(16.0f);
                canvas.drawText("+" + String.valueOf(more), 60.0f, 80.0f, paint);
            }
            bitmaps.add(badge);
            avatar = stackBitmaps(bitmaps);
        }
        return avatar;
    }

    /**
     * Works like drawMasked at size 80, except that a null photo is replaced by the default photo
     * drawable, so the slice always shows a picture.
     */
    public static Bitmap maskBitmap(Context context, Bitmap photo, Bitmap mask, Point pt) {
        if (photo == null) {
            photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo);
        }
        photo = Bitmap.createScaledBitmap(photo, 80, 80, true);
        Bitmap scaledMask = Bitmap.createScaledBitmap(mask, 80, 80, true);
        Bitmap slice = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(slice);
        Paint paint = new Paint(1);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawColor(-15877810);
        canvas.drawBitmap(photo, pt.x, pt.y, null);
        // The background and photo must already be on the canvas here, since DST_IN keeps only
        // pixels present before the mask is drawn.
        canvas.drawBitmap(scaledMask, 0.0f, 0.0f, paint);
        paint.setXfermode(null);
        return slice;
    }

    /**
     * A null picture leaves only the background colour inside the mask shape. The size argument sets
     * the photo scale, but the output is always 80x80.
     */
    private static Bitmap drawMasked(Bitmap toDraw, Bitmap mask, Point pt, int size) {
        Bitmap bm = toDraw;
        if (toDraw != null) {
            // A photo larger than the slice overflows it: at size 100 and offset (-15, -10) it
            // spans x -15 to 85 and y -10 to 90, and only the part inside the slice and the mask
            // survives.
            bm = Bitmap.createScaledBitmap(toDraw, size, size, true);
        }
        mask = Bitmap.createScaledBitmap(mask, 80, 80, true);
        Bitmap slice = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(slice);
        Paint paint = new Paint(1);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawColor(-15877810);
        if (bm != null) {
            canvas.drawBitmap(bm, pt.x, pt.y, null);
        }
        canvas.drawBitmap(mask, 0.0f, 0.0f, paint);
        paint.setXfermode(null);
        return slice;
    }

    /**
     * Draws every slice at the origin with no paint, so later slices cover earlier ones where they
     * overlap. The config is taken from the first slice, so the list must not be empty.
     */
    private static Bitmap stackBitmaps(ArrayList<Bitmap> bitmaps) {
        Bitmap stacked = Bitmap.createBitmap(80, 80, bitmaps.get(0).getConfig());
        Canvas canvas = new Canvas(stacked);
        for (int j = 0; j < bitmaps.size(); j++) {
            canvas.drawBitmap(bitmaps.get(j), 0.0f, 0.0f, null);
        }
        return stacked;
    }

    /**
     * PIN pad callback: clears the application's locked flag, reached through the conversation
     * activity.
     */
    @Override
    public final void onUnlocked() {
        this.activity.app.locked = false;
    }

    /**
     * Closes the conversation activity when the PIN pad reports a wipe.
     */
    @Override
    public final void onWiped() {
        this.activity.finish();
    }
}
