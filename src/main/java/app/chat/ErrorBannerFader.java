/*
 * Runs twice on the banner's message queue: the first run starts the fade and the second hides the
 * view, and fading tells the two runs apart.
 */
package app.chat;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Leaves the NFC screen's error banner up for a few seconds, then fades it out and removes it.
 */
final class ErrorBannerFader implements Runnable {
    /**
     * The banner shows for 3000 ms, then fades for 500 ms. The second run waits exactly the fade
     * length, so the banner is gone as the animation ends rather than snapping back to full
     * opacity.
     */
    private static final long SHOWN_MS = 3000, FADE_MS = 500;
    private final NfcTagActivity activity;
    private final TextView banner;
    private boolean fading = false;

    ErrorBannerFader(NfcTagActivity activity, TextView banner) {
        this.activity = activity;
        this.banner = banner;
    }

    void start() {
        this.banner.postDelayed(this, SHOWN_MS);
    }

    @Override
    public final void run() {
        // A finishing activity stops the chain and leaves the banner as it is.
        if (this.activity.isFinishing())
            return;
        if (!this.fading) {
            this.fading = true;
            Animation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(FADE_MS);
            this.banner.startAnimation(fade);
            this.banner.postDelayed(this, FADE_MS);
        } else {
            this.banner.setVisibility(View.GONE);
        }
    }
}
