package app.chat;

/**
 * The NFC tag cannot be written: it is read-only.
 */
public final class NdefReadOnlyException extends Exception {
}
