package app.chat;

/**
 * A labelled dump of bytes for debug output: the description, the length, then the bytes in hex.
 */
final class HexDump {

    /**
     * Each hex line is indented by a tab and no closing parenthesis is added.
     */
    static String format(String description, byte[] bytes) {
        return description + " (" + bytes.length + " bytes)\n" + HexEncoder.formatString(bytes, "\t", false);
    }
}
