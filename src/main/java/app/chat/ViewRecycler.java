package app.chat;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds views removed from a layout in two lazily created lists for later reuse.
 */
public final class ViewRecycler {

    private ViewHost host;
    List<View> cachedViews;
    List<View> droppedViews;

    public ViewRecycler(ViewHost host) {
        super();
        this.host = host;
    }

    /**
     * Detaches the views whose positions lie outside the given range
     *
     * @param parentLayout the layout holding the views
     * @param firstIndex the position of the first child view
     * @param keptRange the range of positions to keep
     * @return the position of the view that will be the new topmost view after
     * this scraping is done
     */
    public int detachViews(LinearLayout parentLayout, int firstIndex,
                           IndexRange keptRange) {
        // Returns the first kept position; it advances only while views are removed from the head.
        int offset = firstIndex;
        int i = 0;
        // i is not advanced after a removal, because the next child moves into slot i.
        while (i < parentLayout.getChildCount()) {
            int index = firstIndex++;
            boolean viewInBounds = (index >= keptRange.start)
                    && (index <= keptRange.start + keptRange.length - 1);
            if (!viewInBounds) { // out of bounds, scrape
                View view = parentLayout.getChildAt(i);
                int adapterCount = host.adapter.getCount();
                // Views whose position is outside the adapter go to droppedViews unless keepAll is
                // set; all others go to cachedViews.
                if ((index < 0 || index >= adapterCount)
                        && !host.keepAll) {
                    // throw away views whose positions are not available in the
                    // adapter
                    droppedViews = getViews(droppedViews);
                    droppedViews.add(view);
                } else {
                    cachedViews = getViews(cachedViews);
                    cachedViews.add(view);
                }
                parentLayout.removeViewAt(i);
                if (i == 0) {
                    // we have just removed elements from the head. So offset
                    // by one to get the new top element
                    offset += 1;
                }
            } else {
                i++;
            }
        }
        return offset;
    }

    /**
     * Clears internal caches.
     */
    public void clearViews() {
        if (cachedViews != null) {
            cachedViews.clear();
        }
        if (droppedViews != null) {
            droppedViews.clear();
        }
    }

    /**
     * Takes views from the head, so they are reused in the order they were added.
     */
    static View pollView(List<View> views) {
        if (views != null && views.size() > 0) {
            View v = views.get(0);
            views.remove(0);
            return v;
        }
        return null;
    }

    /**
     * Creates the list on first use; callers must keep the returned list.
     */
    private List<View> getViews(List<View> views) {
        if (views == null) {
            views = new LinkedList<View>();
        }
        return views;
    }
}
