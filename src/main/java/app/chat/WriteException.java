/*
 * Checked exception that stores a payload object and has no message.
 */
package app.chat;

public final class WriteException extends Exception {
  private Object payload;
  public WriteException(Object payload) {
    super();
    this.payload = payload;
  }
}
