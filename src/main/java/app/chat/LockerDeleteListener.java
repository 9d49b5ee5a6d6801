package app.chat;

import android.net.Uri;
import android.view.View;

/**
 * Deletes the selected locker entry once confirmed: its row, its file and thumbnail, and its place
 * in the list.
 */
final class LockerDeleteListener implements DeleteMessageDialog.DeleteListener {
    private LockerFragment fragment;

    LockerDeleteListener(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDeleteLocal() {
        int position = fragment.selectedIndex;
        // The selection may be -1 or out of range when the dialog is confirmed. In that case
        // nothing happens.
        if (position < 0 || position >= fragment.messages.size()) {
            return;
        }
        CacheEntry entry = fragment.messages.remove(position);
        fragment.selectedIndex = -1;
        // An entry whose rowId is -1 has no provider row to delete.
        if (entry.rowId != -1) {
            fragment.appContext.getContentResolver().delete(Uri.parse(LockerProvider.CONTENT_URI + "/" + entry.rowId), null, null);
        }
        // Texts (0) and failed entries (negative) keep no file. The thumbnail is stored next to
        // the file under serverId + ".thumb".
        if (entry.mediaType > 0 && entry.serverId != null) {
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId));
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId + ".thumb"));
        }
        fragment.adapter.notifyDataSetChanged();
        fragment.menuCover.setVisibility(View.INVISIBLE);
    }

    /** The locker's dialog has no second choice; it deletes the same way. */
    @Override
    public final void onDeleteAll() {
        onDeleteLocal();
    }
}
