package app.chat;

/**
 * Looks up the classes that the app reaches by name at run time.
 */
public final class Loader {
    private Loader() {
    }

    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked error, so callers need no catch.
            throw new NoClassDefFoundError(name);
        }
    }
}
