package app.chat;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The view a FlingScroller moves: its content is offset by offsetY pixels. */
class ScrollHost extends View {
    int offsetY;
    FlingScroller flinger;
    boolean scrollDone;
    final List<Object> listeners = new ArrayList<>();
    boolean tracingChildren;
    final List<View> children = new ArrayList<>();
    int tracedIndex;

    ScrollHost(Context context) {
        super(context);
    }

    /** Moves the content by delta pixels and redraws. */
    static void applyScroll(ScrollHost host, int delta) {
        // delta may be negative. The offset is kept as a running sum, and invalidate() makes the
        // next draw use it.
        host.offsetY += delta;
        host.invalidate();
    }
}
