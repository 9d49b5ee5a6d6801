/*
 * An unchecked exception with only a no-argument constructor, so it carries no message.
 */
package app.chat;

public class ChatRuntimeException extends RuntimeException {
    public ChatRuntimeException() {
    }
}
