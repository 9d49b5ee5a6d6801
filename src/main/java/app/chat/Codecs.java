package app.chat;

/**
 * Holder of the hex codec that options show their bytes in.
 */
final class Codecs {

    /**
     * Adds nothing to HexEncoder; it only names the codec under Codecs.
     */
    static final class ByteCodec extends HexEncoder {
    }
}
