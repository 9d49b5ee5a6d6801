/*
 * Runnable that puts the conversation screen into its no-sending state. It calls disableSending,
 * hides the timer list and swaps the image, photo, video, mic and clock buttons to their disabled
 * drawables. Whether the file button changes depends on a boolean read by reflection from a class
 * loaded through Loader. Any failure is rethrown unchecked from run.
 */
package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class ButtonsDisabler implements Runnable
{
    private ConversationActivity activity;

    ButtonsDisabler(ConversationActivity act)
    {
        activity = act;
    }

    @Override
    public final void run()
    {
        try
        {
            activity.disableSending();
            activity.timerList.setVisibility(View.INVISIBLE);

            Object config = null;

            try
            {
                // A static no-argument method is invoked reflectively, and its result is the
                // receiver for the next call. An exception thrown inside the method arrives
                // wrapped, so its cause is rethrown.
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null);
            }
            catch (Throwable throwable)
            {
                throw throwable.getCause();
            }

            boolean fileEnabled = false;

            try
            {
                // The second method's Boolean result is unboxed here, and a failure propagates its
                // cause instead of leaving fileEnabled false.
                fileEnabled = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cf").invoke(config);
            }
            catch (Throwable throwable)
            {
                throw throwable.getCause();
            }

            if (fileEnabled)
            {
                activity.fileButton.setImageResource(R.drawable.attachment_disabled);
            }

            activity.imageButton.setImageResource(R.drawable.conv_image_disabled);
            activity.photoButton.setImageResource(R.drawable.conv_photo_disabled);
            activity.videoButton.setImageResource(R.drawable.conv_video_disabled);
            activity.micButton.setImageResource(R.drawable.conv_mic_disabled);
            activity.clockButton.setImageResource(R.drawable.clock_disabled);
        }
        catch (Throwable throwable)
        {
            // Checked exceptions from the reflective calls leave run, which cannot declare them,
            // through the generic cast in sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
