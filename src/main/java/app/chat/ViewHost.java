package app.chat;

import android.widget.Adapter;

/**
 * What a ViewRecycler keeps views for: the adapter whose items they show, and whether views of
 * positions outside it are kept for reuse too.
 */
class ViewHost {
    /**
     * The adapter starts null and keepAll starts false until assigned.
     */
    Adapter adapter;
    boolean keepAll;
}
