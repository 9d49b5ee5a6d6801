/*
 * Checked exception that keeps a payload object and sets no message.
 */
package app.chat;

public final class CodecException extends Exception {
    private Object payload;
    public CodecException(Object payload) {
        super();
        this.payload = payload;
    }
}
