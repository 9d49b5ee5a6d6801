package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FlaggedItemClickListener implements AdapterView.OnItemClickListener {
    private FlagSelector handler;

    FlaggedItemClickListener(FlagSelector selector) {
        this.handler = selector;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        this.handler.selectedIndex = index;
        FlagSelector.refreshSelection(this.handler);
    }
}
