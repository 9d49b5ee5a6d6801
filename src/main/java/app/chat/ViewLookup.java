package app.chat;

import android.view.View;

/** Finds a view by its id. */
interface ViewLookup {
    /**
     * Lets code look up views without depending on a View or Activity.
     */
    View findViewById(int id);
}
