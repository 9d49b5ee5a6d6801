package app.chat;

import java.nio.charset.StandardCharsets;

/**
 * Holder of the Base64 text that records show keys and salts in.
 */
final class CodecUtil {

    static final class Base64Codec {

        static String encode(byte[] bytes) {
            // Base64 output is pure ASCII, so US_ASCII turns it into text without loss.
            return new String(app.chat.Base64Codec.encode(bytes), StandardCharsets.US_ASCII);
        }
    }
}
