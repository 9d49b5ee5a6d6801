/*
 * Checked exception storing its argument as a payload and setting no message.
 */
package app.chat;

public final class ReadException extends Exception {
    private Object payload;

    public ReadException(Object arg) {
        super();
        payload = arg;
    }
}
