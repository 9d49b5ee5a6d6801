/*
 * A checked exception that keeps a payload object but no message.
 */
package app.chat;

public final class CryptoAuthException extends Exception {
    private Object payload;
    public CryptoAuthException(Object payload) {
        super();
        this.payload = payload;
    }
}
