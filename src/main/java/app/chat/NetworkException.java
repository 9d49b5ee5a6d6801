/*
 * Checked exception holding a payload object, with no message or cause.
 */
package app.chat;

public final class NetworkException extends Exception {
  private Object payload;
  public NetworkException(Object payload) {
    super();
    this.payload = payload;
  }
}
