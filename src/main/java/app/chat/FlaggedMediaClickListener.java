package app.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Tap action depends on the entry's mediaType: 1 toggles playing, 2 opens the image (ChatActivity), 3 opens MediaActivity, others do
 * nothing.
 */
final class FlaggedMediaClickListener implements AdapterView.OnItemClickListener {
    private FlaggedFragment host;

    FlaggedMediaClickListener(FlaggedFragment fragment) {
        this.host = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes host.entries; openSelected also calls this with null views, which are
        // never read.
        if (this.host.entries.get(position).mediaType == 1) {
            // Only the in-memory flag changes; the list is not refreshed here.
            if (this.host.entries.get(position).playing) {
                this.host.entries.get(position).playing = false;
            } else {
                this.host.entries.get(position).playing = true;
            }
        } else if (this.host.entries.get(position).mediaType == 2) {
            Intent intent = new Intent(this.host.context, ChatActivity.class);
            // Both screens receive the entry's file name (its server id) under the key "d1".
            intent.putExtra("d1", this.host.entries.get(position).serverId);
            this.host.startActivity(intent);
        } else if (this.host.entries.get(position).mediaType == 3) {
            Intent intent = new Intent(this.host.context, MediaActivity.class);
            intent.putExtra("d1", this.host.entries.get(position).serverId);
            this.host.startActivity(intent);
        }
    }
}
