/*
 * Connects SwipeRowTouchListener's hooks to one group row. It shows or hides that row's button and
 * reports exit or open for the row position to the adapter's host, doing nothing when no host is
 * set.
 */
package app.chat;

import android.view.View;
import android.widget.Button;

final class GroupRowTouchCallback extends SwipeRowTouchListener {
    private GroupListAdapter owner;
    private Button button;
    private int position;

    GroupRowTouchCallback( GroupListAdapter owner, Button button, int position )
    { this.owner = owner; this.button = button; this.position = position; }

    @Override
    public final void hide()
    { button.setVisibility(View.GONE); }

    @Override
    public final void show()
    { button.setVisibility(View.VISIBLE); }

    /**
     * The selected action maps to leaving the group, not opening it.
     */
    @Override
    public final void dispatchSelected()
    { if( owner.host != null )owner.host.onGroupExit(position); }

    /** A tap on the row opens the group. */
    @Override
    public final void dispatch()
    { if( owner.host != null )owner.host.onGroupOpen(position); }
}
