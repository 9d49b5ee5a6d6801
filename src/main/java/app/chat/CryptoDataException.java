/*
 * A checked exception that keeps a payload object but no message.
 */
package app.chat;

public final class CryptoDataException extends Exception {
    private Object payload;
    public CryptoDataException(Object payload) {
        super();
        this.payload = payload;
    }
}
