package app.chat;

import java.util.Arrays;

/**
 * Reads wire forms from data, from position up to limit: unsigned numbers in network order,
 * counted byte strings, and runs of bytes of a given length or up to the limit.
 */
final class DataReader {
    final byte[] data;
    int position;
    int limit;

    DataReader(byte[] data) {
        this.data = data;
        limit = data.length;
    }

    byte[] readBytes(int length) throws WireParseException {
        // The check uses a difference, so position + length cannot overflow. On failure, position
        // is unchanged.
        if (length > limit - position) {
            throw new WireParseException("end of input");
        }
        position += length;
        return Arrays.copyOfRange(data, position - length, position);
    }

    /** The bytes up to the limit. */
    byte[] readBytes() {
        // With position at limit this returns an empty array rather than throwing.
        byte[] rest = Arrays.copyOfRange(data, position, limit);
        position = limit;
        return rest;
    }

    byte[] readByteArray() {
        return readBytes();
    }

    byte[] readRemaining() {
        return readBytes();
    }

    byte[] readRemainingBytes() {
        return readBytes();
    }

    int readU8() throws WireParseException {
        return readBytes(1)[0] & 0xFF;
    }

    int readByte() throws WireParseException {
        return readU8();
    }

    int readUnsignedByte() throws WireParseException {
        return readU8();
    }

    int readU16() throws WireParseException {
        // Java evaluates the left call first, so the first byte is the high one. For example, 01
        // 02 reads as 258.
        return readU8() << 8 | readU8();
    }

    /** A 16-bit field, the size that BufferWriter.writeInt writes. */
    int readInt() throws WireParseException {
        return readU16();
    }

    int readUnsignedShort() throws WireParseException {
        return readU16();
    }

    long readU32() throws WireParseException {
        // The cast to long before the shift keeps large values positive. For example, FF FF FF FF
        // gives 4294967295.
        return (long) readU16() << 16 | readU16();
    }

    /** Bytes after their count in one byte. */
    byte[] readCountedString() throws WireParseException {
        // A count of 3 followed by a b c gives "abc". Short input throws after the count byte has
        // been consumed.
        return readBytes(readU8());
    }
}
