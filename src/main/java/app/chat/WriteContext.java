package app.chat;

/**
 * The compression context of a write. Names are written whole (DomainName), so it holds nothing.
 */
final class WriteContext {
}
