/*
 * Refreshes expiry countdowns on the visible message views of a ChatMessageAdapter and wipes
 * messages whose time has run out. Each run walks host.messageViews and maps each view to its
 * entry in host.messages by the view's position. It then either shows the remaining time or, at
 * zero, replaces the text with random characters, swaps media previews for expired icons, erases
 * stored files and writes the change through the ConversationProvider. It reposts itself on
 * host.handler every 500 ms while host.active is true, so runs share the adapter's view list,
 * message list and flags.
 */
package app.chat;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.File;
import java.util.Calendar;

final class ExpiryCountdownTask implements Runnable {

    private ChatMessageAdapter host;

    ExpiryCountdownTask(ChatMessageAdapter parent) {
        host = parent;
    }

    @Override
    public final void run() {

        // Only views in host.messageViews are checked; an entry with no view in that list is
        // neither counted down nor wiped by this run.
        for (int i = 0; i < host.messageViews.size(); i++) {

            int messageIndex = host.messageViews.get(i).position;
            boolean sentInGroup = false;

            // A view's position can point past the current message list; such views are skipped
            // instead of throwing.
            if (host.messages.size() > messageIndex) {

                CacheEntry cacheEntry = host.messages.get(messageIndex);

                if (host.isGroup) {
                    // In a group chat, kind 1 entries get both expiry labels hidden and are
                    // flagged so the countdown below skips them.
                    if (cacheEntry.kind == 1) {
                        sentInGroup = true;
                        TextView expiryCountdown = (TextView) host.messageViews.get(i).findViewById(R.id.expiry_countdown);
                        TextView expiredView = (TextView) host.messageViews.get(i).findViewById(R.id.expired);
                        if (expiredView != null) {
                            expiredView.setVisibility(View.INVISIBLE);
                        }
                        if (expiryCountdown != null) {
                            expiryCountdown.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // Only entries with an expiry time set (expiry > 0) and status of at least
                // 3 are counted down.
                if (cacheEntry.expiry > 0 && cacheEntry.status >= 3 && !sentInGroup) {

                    TextView expiryCountdown = (TextView) host.messageViews.get(i).findViewById(R.id.expiry_countdown);
                    TextView expiredView = (TextView) host.messageViews.get(i).findViewById(R.id.expired);

                    // update message expiration

                    // calculate seconds to expire
                    Long currentTime = Calendar.getInstance().getTimeInMillis();
                    // The long division truncates before floor runs, so 2500 ms left gives 2
                    // seconds, but 999 ms left gives 0 and the message is handled as expired up to
                    // a second early.
                    int secondsToExpire = (int) Math.floor((host.messages.get(messageIndex).expiry - currentTime) / 1000);

                    expiredView.setVisibility(View.VISIBLE);

                    // A positive count shows the localized prefix in expiredView and the formatted
                    // duration in expiryCountdown; zero or below takes the expiry branch.
                    if (secondsToExpire > 0) {
                        String countdownTextPrefix = host.activity.getResources().getString(R.string.expiry_in);
                        expiredView.setText(countdownTextPrefix);
                        String countdownText = " " + AppUtils.formatDuration(host.activity, secondsToExpire);
                        if (expiryCountdown != null) {
                            expiryCountdown.setVisibility(View.VISIBLE);
                            expiryCountdown.setText(countdownText);
                        }
                    } else {
                        if (expiredView != null && host.activity != null) {

                            // remove self attached file, if any & update view

                            Uri updateUri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + host.messages.get(messageIndex).rowId);
                            // Setting _expiry to 0, and expiry to 0 below, keeps the entry
                            // from being processed again on the next tick.
                            ContentValues resetValues = new ContentValues();
                            resetValues.put("_expiry", 0);
                            // Random text of the same length as the original replaces it, so the
                            // overwrite keeps the message's length.
                            String replacementMessage = AppUtils.generateRandomString(host.messages.get(messageIndex).text.length());
                            host.messages.get(messageIndex).expiry = 0L;

                            // Only kind 0 entries have text, media and files replaced; for other
                            // kinds only the reset _expiry is written.
                            if (host.messages.get(messageIndex).kind == 0) {

                                host.messages.get(messageIndex).text = replacementMessage;                              // change message text

                                // substitute media icon

                                if (host.messages.get(messageIndex).mediaType == 0) {                                       // char messages mediaType = 0
                                    // Each media branch checks content and playIcon for null;
                                    // content is cast to TextView for text and to ImageView for
                                    // the other media types.
                                    if (host.messageViews.get(i).content != null) {
                                        ((TextView) host.messageViews.get(i).content).setText(replacementMessage);
                                    }
                                } else if (host.messages.get(messageIndex).mediaType == 1) {                                // audio mediaType = 1
                                    if (host.messageViews.get(i).playIcon != null) {
                                        host.messageViews.get(i).playIcon.setVisibility(View.INVISIBLE);
                                    }
                                    if (host.messageViews.get(i).content != null) {
                                        ((ImageView) host.messageViews.get(i).content).setImageResource(R.drawable.audio_expired);
                                    }
                                } else if (host.messages.get(messageIndex).mediaType == 2) {                                // image mediaType = 2
                                    if (host.messageViews.get(i).content != null) {
                                        ((ImageView) host.messageViews.get(i).content).setImageResource(R.drawable.image_expired);
                                    }
                                } else if (host.messages.get(messageIndex).mediaType == 3) {                                // video mediaType = 3
                                    if (host.messageViews.get(i).playIcon != null) {
                                        host.messageViews.get(i).playIcon.setVisibility(View.INVISIBLE);
                                    }
                                    if (host.messageViews.get(i).content != null) {
                                        ((ImageView) host.messageViews.get(i).content).setImageResource(R.drawable.movie_expired);
                                    }
                                } else if (host.messages.get(messageIndex).mediaType == 5) {                                // file mediaType = 5
                                    if (host.messageViews.get(i).playIcon != null) {
                                        host.messageViews.get(i).playIcon.setVisibility(View.INVISIBLE);
                                    }
                                    if (host.messageViews.get(i).content != null) {
                                        ((ImageView) host.messageViews.get(i).content).setImageResource(R.drawable.movie_expired);
                                    }
                                }

                                // Forces a redraw so the replaced text or icon shows at once.
                                host.messageViews.get(i).invalidate();

                                // remove attached files

                                File file = AppUtils.getStorageFile(host.messages.get(messageIndex).mediaType, host.messages.get(messageIndex).serverId);
                                // Both the media file and its companion thumbnail, named by
                                // serverId plus .thumb, are erased.
                                AppUtils.eraseFile(file);
                                file = AppUtils.getStorageFile(host.messages.get(messageIndex).mediaType, host.messages.get(messageIndex).serverId + ".thumb");
                                AppUtils.eraseFile(file);

                                // save updated message

                                byte[] originalTextBytes = replacementMessage.getBytes();
                                byte[] encodedBytes;
                                try{
                                    // The replacement bytes go through a static method loaded by
                                    // name that takes a byte array; a non-null result is stored
                                    // Base64-encoded, otherwise the plain replacement text is
                                    // stored.
                                    encodedBytes = (byte[]) Loader.loadClass("x.\u1d69").getMethod("\u02ca", byte[].class)
                                            .invoke(null, new Object[]{originalTextBytes});
                                } catch (Throwable e) {
                                    // Any failure of the reflective call is rethrown as the cause
                                    // it wraps, with no checked-exception declaration needed.
                                    throw sneakyThrow(e.getCause());
                                }
                                if( encodedBytes != null ) {
                                    replacementMessage = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
                                }

                                resetValues.put("_body", replacementMessage);
                            }

                            // Writes _expiry and, for kind 0, _body to the row addressed by rowId
                            // under the provider's content URI.
                            PQChat.getContext().getContentResolver().update(updateUri, resetValues, null, null);

                            expiredView.setText(host.activity.getResources().getString(R.string.expired));

                            expiryCountdown.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        // Rescheduling stops once host.active is false; otherwise the next run starts about 500 ms
        // after this one ends.
        if (host.active) {
            host.handler.postDelayed(this, 500);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
