package app.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a locker entry: a voice note plays (or stops when playing), an image opens in
 * ChatActivity and a video in MediaActivity.
 */
final class LockerItemClickListener implements AdapterView.OnItemClickListener {
    private LockerFragment fragment;

    LockerItemClickListener(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position past the end of messages does nothing.
        if (position >= fragment.messages.size()) {
            return;
        }
        CacheEntry entry = fragment.messages.get(position);
        if (entry.mediaType == 1) {
            // The flag is read before resetPlayingState clears it. This is how a tap on the
            // playing note only stops it.
            boolean playing = entry.playing;
            // Any playback stops first; a tap on the one playing only stops it.
            fragment.resetPlayingState();
            if (!playing) {
                entry.playing = true;
                fragment.attachLoader.new AudioPlayTask((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        AppUtils.getStorageFile(AppUtils.audioType, entry.serverId).getAbsolutePath());
            }
        } else if (entry.mediaType == 2) {
            // Images and videos open by stored name (serverId) under extra d1. Texts (0) and files
            // (5) do nothing on tap.
            Intent intent = new Intent(fragment.activity, ChatActivity.class);
            intent.putExtra("d1", entry.serverId);
            fragment.startActivity(intent);
        } else if (entry.mediaType == 3) {
            Intent intent = new Intent(fragment.activity, MediaActivity.class);
            intent.putExtra("d1", entry.serverId);
            fragment.startActivity(intent);
        }
    }
}
