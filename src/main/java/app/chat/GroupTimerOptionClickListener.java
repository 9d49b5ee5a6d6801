/*
 * Makes the tapped timer option the only selected one and refreshes the option list.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class GroupTimerOptionClickListener implements AdapterView.OnItemClickListener {
    private GroupConversationActivity owner;

    GroupTimerOptionClickListener(GroupConversationActivity activity) {
        owner = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // Every flag is cleared and only the tapped index is set again, but notifyDataSetChanged
        // runs inside the loop, so five options give five refreshes.
        for (int i = 0; i < owner.timerOptions.size(); i++) {
            owner.timerOptions.get(i).selected = false;
            if (i == position) owner.timerOptions.get(position).selected = true;
            owner.timerAdapter.notifyDataSetChanged();
        }
    }
}
