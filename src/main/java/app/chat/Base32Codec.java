package app.chat;

/**
 * Bytes as base32 text over the given alphabet: its first 32 characters are the digits, five bits
 * each, and the 33rd pads the text to a whole number of 8-digit groups.
 */
final class Base32Codec {
    private final String alphabet;

    Base32Codec(String alphabet) {
        this.alphabet = alphabet;
    }

    String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = buffer << 8 | b & 0xFF;
            for (bits += 8; bits >= 5; bits -= 5) {
                // Takes the five bits just below the top bits still pending. Fewer than 13 bits
                // are ever pending, so bits shifted out of the int are never read.
                text.append(alphabet.charAt(buffer >>> bits - 5 & 31));
            }
        }
        if (bits > 0) {
            // Leftover bits are padded on the right with zeros. The byte 0xFF gives digits 31 and
            // 28, then six pad characters, for eight in all.
            text.append(alphabet.charAt(buffer << 5 - bits & 31));
        }
        // An empty array gives an empty string. The alphabet needs at least 33 characters, or
        // charAt throws.
        while (text.length() % 8 != 0) {
            text.append(alphabet.charAt(32));
        }
        return text.toString();
    }
}
