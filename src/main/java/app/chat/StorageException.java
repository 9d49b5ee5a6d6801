/*
 * Checked exception keeping a payload object, with no message or cause.
 */
package app.chat;

public final class StorageException extends Exception {
    private Object payload;
    public StorageException(Object payload) {
        super();
        this.payload = payload;
    }
}
