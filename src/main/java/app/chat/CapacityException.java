package app.chat;

/**
 * The NDEF message is larger than the NFC tag can hold.
 */
public final class CapacityException extends Exception {
}
