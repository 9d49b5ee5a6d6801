package app.chat;

/**
 * Holder of the factory that makes a query's cursor in place of the default one.
 */
final class CursorSource {

    interface Factory {
        /**
         * Called in place of building the default cursor (DatabaseCursor).
         */
        TypedCursor createCursor();
    }
}
