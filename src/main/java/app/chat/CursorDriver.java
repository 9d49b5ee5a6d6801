package app.chat;

/**
 * Makes the cursor of a query with its arguments, and lets it go.
 */
interface CursorDriver {

    /**
     * args are the query's bound arguments. factory may supply the cursor in place of the default
     * one.
     */
    TypedCursor newCursor(CursorSource.Factory factory, String[] args);

    void releaseCursor();
}
