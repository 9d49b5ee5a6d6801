/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package app.chat;

public final class ChainedException extends Exception {
	public ChainedException(String message, Exception e) {
		super(message, e);
	}
}
