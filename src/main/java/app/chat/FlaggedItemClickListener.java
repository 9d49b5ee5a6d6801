package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FlaggedItemClickListener implements AdapterView.OnItemClickListener {
    private FlagSelector selector;

    FlaggedItemClickListener(FlagSelector selector) {
        this.selector = selector;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        this.selector.selectedIndex = index;
        FlagSelector.refreshSelection(this.selector);
    }
}
