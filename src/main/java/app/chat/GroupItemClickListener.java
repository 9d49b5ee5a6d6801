package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class GroupItemClickListener implements AdapterView.OnItemClickListener {
    private FlaggedFragment handler;

    GroupItemClickListener(FlaggedFragment selector) {
        this.handler = selector;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        this.handler.selectedIndex = index;
        FlaggedFragment.openSelected(this.handler);
    }
}
