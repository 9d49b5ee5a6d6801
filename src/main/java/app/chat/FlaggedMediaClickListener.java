package app.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Tap action depends on the entry's width: 1 toggles ready, 2 opens chat, 3 opens media, others do
 * nothing.
 */
final class FlaggedMediaClickListener implements AdapterView.OnItemClickListener {
    private FlaggedFragment host;

    FlaggedMediaClickListener(FlaggedFragment fragment) {
        this.host = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (((CacheEntry) this.host.entries.get(i)).width == 1) {
            // Only the in-memory flag changes; the list is not refreshed here.
            if (((CacheEntry) this.host.entries.get(i)).ready) {
                ((CacheEntry) this.host.entries.get(i)).ready = false;
            } else {
                ((CacheEntry) this.host.entries.get(i)).ready = true;
            }
        } else if (((CacheEntry) this.host.entries.get(i)).width == 2) {
            Intent intent = new Intent(this.host.context, ChatActivity.class);
            // Both screens receive the entry's file name (its server id) under the key "d1".
            intent.putExtra("d1", ((CacheEntry) this.host.entries.get(i)).url);
            this.host.startActivity(intent);
        } else if (((CacheEntry) this.host.entries.get(i)).width == 3) {
            Intent intent = new Intent(this.host.context, MediaActivity.class);
            intent.putExtra("d1", ((CacheEntry) this.host.entries.get(i)).url);
            this.host.startActivity(intent);
        }
    }
}
