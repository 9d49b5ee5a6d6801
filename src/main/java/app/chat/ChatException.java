/*
 * A checked exception that adds no fields, message or constructors of its own.
 */
package app.chat;

public final class ChatException extends Exception {
}
