package app.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.util.Calendar;

/**
 * Handles a tap on a group message: it plays or stops audio, or opens images and videos. During a
 * right-to-left swipe, it shows the delivery details instead.
 */
final class GroupMessageClickListener implements AdapterView.OnItemClickListener {
    private GroupConversationActivity owner;
    private GroupConversationActivity.SwipeTouchListener swipeListener;

    GroupMessageClickListener(GroupConversationActivity activity, GroupConversationActivity.SwipeTouchListener listener) {
        owner = activity;
        swipeListener = listener;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // A tap that is part of a swipe is not handled as a plain tap.
        boolean swiping = (swipeListener.direction != GroupConversationActivity.SwipeDirection.None);

        if (!swiping) {
            boolean group;
            CacheEntry entry;

            // A message counts as a group item when expiry is non-zero or when kind is 1.
            // Taps on other messages do nothing.
            group = (owner.messages.get(position).expiry != 0);
            group = owner.messages.get(position).kind == 1 ? true : group;

            // Media types other than audio, image and video do nothing on a tap.
            if (group) {
                // Media type 1 toggles audio playback, mediaType 2 opens ChatActivity (the image), and mediaType 3
                // opens MediaActivity.
                if (owner.messages.get(position).mediaType == AppUtils.audioType)
                {
                    // An expiry of -1 means the message has no timer, so no countdown starts.
                    if ((entry = owner.messages.get(position)).expiry != -1)
                    {
                        // When status is 2 the message is marked status 3. Its expiry is then
                        // turned from seconds into an absolute millisecond time, for example now +
                        // 30 × 1000 for 30 seconds. It is stored both in the entry and through the
                        // provider.
                        if (entry.status == 2)
                        {
                            AppUtils.updateMessageStatus(owner, entry.rowId, entry.timeId, 3, Calendar.getInstance().getTimeInMillis());

                            Uri updateUri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId);

                            ContentValues values = new ContentValues();
                            // Example: with 30 stored and a current time of 1 000 000 ms, the new
                            // expiry is 1 030 000.
                            values.put("_expiry", entry.expiry = Calendar.getInstance().getTimeInMillis() + (entry.expiry * 1000));
                            PQChat.getContext().getContentResolver().update(updateUri, values, null, null);
                        }
                    }
                    // Setting status to 3 stops the expiry from being recomputed on later taps.
                    entry.status = 3;

                    // The playing flag tracks whether audio is playing. Any current playback is
                    // released first in both cases, so a tap either stops playback or restarts it
                    // from the stored file.
                    if (owner.messages.get(position).playing)
                    {
                        owner.release();
                        owner.messages.get(position).playing = false;
                    }
                    else {
                        owner.release();
                        String serverId = owner.messages.get(position).serverId;
                        File file = AppUtils.getStorageFile(AppUtils.audioType, serverId);
                        owner.attachments.new AudioPlayTask((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getAbsolutePath());
                        owner.messages.get(position).playing = true;
                    }
                }
                else {
                    if (owner.messages.get(position).mediaType == AppUtils.imageType)
                    {
                        Intent intent = new Intent(owner, ChatActivity.class);
                        // d1 carries serverId, the name of the stored media file.
                        intent.putExtra("d1", owner.messages.get(position).serverId);
                        owner.startActivity(intent);
                    }
                    else if (owner.messages.get(position).mediaType == AppUtils.videoType)
                    {
                        // This applies the same status-3 and expiry conversion as the audio
                        // branch, setting status to 3 once it is done.
                        if ((entry = owner.messages.get(position)).expiry != -1)
                        {
                            if (entry.status == 2)
                            {
                                AppUtils.updateMessageStatus(owner, entry.rowId, entry.timeId, 3, Calendar.getInstance().getTimeInMillis());

                                Uri updateUri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId);

                                ContentValues values = new ContentValues();
                                values.put("_expiry", entry.expiry = Calendar.getInstance().getTimeInMillis() + (entry.expiry * 1000));
                                PQChat.getContext().getContentResolver().update(updateUri, values, null, null);
                                // Unlike the audio branch, status becomes 3 only when it was 2.
                                entry.status = 3;
                            }
                        }

                        Intent intent = new Intent(owner, MediaActivity.class);
                        intent.putExtra("d1", owner.messages.get(position).serverId);
                        owner.startActivity(intent);
                    }
                }
            }
        } else if (swipeListener.direction.compareTo(GroupConversationActivity.SwipeDirection.RL) == 0) {
            owner.showDeliveryDetails(owner.messages.get(position).items);
        }
    }
}
