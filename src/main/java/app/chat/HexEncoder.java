package app.chat;

/**
 * Bytes as hexadecimal text, two upper-case digits a byte.
 */
class HexEncoder {

    static String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps a negative byte to two digits: -1 gives FF, not FFFFFFFF.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * The hex text in lines of 64 digits, each after the prefix; with addClose the last line ends
     * with " )", closing the parenthesis of a multi-line record.
     */
    static String formatString(byte[] bytes, String prefix, boolean addClose) {
        String hex = encode(bytes);
        StringBuilder text = new StringBuilder();
        // 64 digits are 32 bytes a line, so 40 bytes give a line of 64 digits and one of 16.
        for (int i = 0; i < hex.length(); i += 64) {
            text.append(i == 0 ? "" : "\n").append(prefix).append(hex, i, Math.min(i + 64, hex.length()));
        }
        return addClose ? text + " )" : text.toString();
    }
}
