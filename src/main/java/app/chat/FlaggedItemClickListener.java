/*
 * Relays a tap on the flagged list to its fragment: the tapped position is stored in selectedIndex
 * first, then openSelected runs with the fragment.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FlaggedItemClickListener implements AdapterView.OnItemClickListener {
    private FlaggedFragment fragment;

    FlaggedItemClickListener(FlaggedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        this.fragment.selectedIndex = index;
        FlaggedFragment.openSelected(this.fragment);
    }
}
