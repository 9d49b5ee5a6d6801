package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FlaggedItemClickListener implements AdapterView.OnItemClickListener {
    private FlaggedFragment selector;

    FlaggedItemClickListener(FlaggedFragment selector) {
        this.selector = selector;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        this.selector.selectedIndex = index;
        FlaggedFragment.openSelected(this.selector);
    }
}
