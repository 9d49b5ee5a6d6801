package app.chat;

/**
 * The NFC tag holds no NDEF data and cannot be formatted for it.
 */
public final class NdefUnsupportedException extends Exception {
}
