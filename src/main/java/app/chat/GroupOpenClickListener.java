/*
 * Forwards a click to the owning adapter's host as an open request for the row position fixed when
 * the listener was created.
 */
package app.chat;

import android.view.View;

final class GroupOpenClickListener implements View.OnClickListener {
    private GroupListAdapter owner;
    private int position;

    GroupOpenClickListener( GroupListAdapter owner, int position )
    { this.owner = owner; this.position = position; }

    @Override
    public final void onClick( View v )
    { owner.host.onGroupOpen(position); }
}
