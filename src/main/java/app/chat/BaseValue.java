package app.chat;

import java.io.IOException;

/**
 * A record value: made empty by its type, read from its wire form, shown as text and written
 * back. The records call each of these by several names; every name leads round to the one that
 * a record overrides.
 */
abstract class BaseValue {

    /**
     * These five call one another in a ring. A subclass that overrides none of them recurses until
     * StackOverflowError.
     */
    BaseValue newInstance() {
        return createInstance();
    }

    BaseValue createInstance() {
        return newEmpty();
    }

    BaseValue newEmpty() {
        return createEmpty();
    }

    BaseValue createEmpty() {
        return newEmptyRecord();
    }

    BaseValue newEmptyRecord() {
        return newInstance();
    }

    /**
     * Another ring of five: a record must override one of them to read its fields.
     */
    void readFrom(DataReader in) throws IOException {
        readFields(in);
    }

    void readFields(DataReader in) throws IOException {
        parseRdata(in);
    }

    void parseRdata(DataReader in) throws IOException {
        parseFrom(in);
    }

    void parseFrom(DataReader in) throws IOException {
        rrFromWire(in);
    }

    void rrFromWire(DataReader in) throws IOException {
        readFrom(in);
    }

    /**
     * A ring of six: a record must override one of them to give its text form.
     */
    String describe() {
        return toText();
    }

    String toText() {
        return formatText();
    }

    String formatText() {
        return rdataToString();
    }

    String rdataToString() {
        return toValueString();
    }

    String toValueString() {
        return rrToString();
    }

    String rrToString() {
        return describe();
    }

    /**
     * A ring of three: a record must override one of them to write its bytes.
     */
    void writeTo(BufferWriter out, WriteContext context, boolean canonical) {
        writeRdata(out, context, canonical);
    }

    void writeRdata(BufferWriter out, WriteContext context, boolean canonical) {
        rrToWire(out, context, canonical);
    }

    void rrToWire(BufferWriter out, WriteContext context, boolean canonical) {
        writeTo(out, context, canonical);
    }

    /** The name that this value points to; null where it points to none. */
    public DomainName getExtra() {
        return null;
    }

    public DomainName getReferencedName() {
        return getExtra();
    }

    /**
     * The bytes as text: backslash and double quote escaped, bytes outside printable ASCII as
     * \ddd, in double quotes when quote is set.
     */
    static String byteArrayToString(byte[] bytes, boolean quote) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xFF;
            // Space and tilde are kept as they are. For example, the bytes a, ", and 0x0A give
            // a\"\010.
            if (c < 0x20 || c > 0x7E) {
                text.append(String.format("\\%03d", c));
            } else {
                text.append(c == '"' || c == '\\' ? "\\" : "").append((char) c);
            }
        }
        return quote ? "\"" + text + "\"" : text.toString();
    }

    static String formatBytes(byte[] bytes, boolean quote) {
        return byteArrayToString(bytes, quote);
    }

    /** Bytes of a value whose form is not known, as RFC 3597 writes them: \# length hex. */
    static String formatBytes(byte[] bytes) {
        // The length is in bytes; two bytes give "\# 2 " followed by their hex.
        return "\\# " + bytes.length + " " + HexEncoder.encode(bytes);
    }
}
