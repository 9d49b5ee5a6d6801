package com.vallerio.pqchat;

import android.widget.ListView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowListView;

/**
 * A list's smooth scroll on the host (robolectric.properties) ends where it would end, at once.
 * Robolectric runs a view's frames without a display's pace, all in one turn of the main looper;
 * Android's position scroller waits frame after frame while its list cannot move (as when the list
 * it scrolls shrinks), and it would then never give the turn back.
 */
@Implements(ListView.class)
public class HostListView extends ShadowListView {
    @RealObject
    private ListView list;

    @Implementation
    protected void smoothScrollToPosition(int position) {
        // The list jumps straight to the position, so no scroll is left waiting for frames.
        list.setSelection(position);
    }
}
