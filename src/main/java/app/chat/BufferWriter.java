package app.chat;

import java.util.Arrays;

/**
 * Writes wire forms into data, position being the next free place: unsigned numbers in network
 * order, each checked to fit, counted byte strings and bytes as they are.
 */
final class BufferWriter {
    /**
     * Starts at 32 bytes and grows on demand. Bytes past position are free space and not part of
     * the output.
     */
    byte[] data = new byte[32];
    int position;

    /** Refuses a value that does not fit in the given number of bits, unsigned. */
    static void checkRange(long value, int bits) {
        // The shift is done on a long, so 32 bits works. An int 1 << 32 would wrap to 1. Negative
        // values are refused as well.
        if (value < 0 || value >= 1L << bits) {
            throw new IllegalArgumentException(value + " does not fit in " + bits + " bits");
        }
    }

    void ensureCapacity(int length) {
        if (data.length - position < length) {
            // Doubles the array, or grows it to exactly what is needed when doubling is not
            // enough. For example, length 32, position 30 and a 40-byte write gives max(64, 70) =
            // 70.
            data = Arrays.copyOf(data, Math.max(data.length * 2, position + length));
        }
    }

    void writeU8(int value) {
        checkRange(value, 8);
        ensureCapacity(1);
        data[position++] = (byte) value;
    }

    void writeByte(int value) {
        writeU8(value);
    }

    void writeU16(int value) {
        checkRange(value, 16);
        // High byte first: 0x1234 is written as 0x12 then 0x34.
        writeU8(value >>> 8);
        writeU8(value & 0xFF);
    }

    void writeShort(int value) {
        writeU16(value);
    }

    /** A 16-bit field, the size that DataReader.readInt reads. */
    void writeInt(int value) {
        writeU16(value);
    }

    void writeNumber(int value) {
        writeU16(value);
    }

    void writeU32(long value) {
        checkRange(value, 32);
        // Two 16-bit halves, high first: 0x01020304 is written as 01 02 03 04.
        writeU16((int) (value >>> 16));
        writeU16((int) (value & 0xFFFF));
    }

    void writeBytes(byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position += bytes.length;
    }

    void write(byte[] bytes) {
        writeBytes(bytes);
    }

    void writeByteArray(byte[] bytes) {
        writeBytes(bytes);
    }

    /** The bytes after their count in one byte. */
    void writeCountedString(byte[] bytes) {
        // A count over 255 is refused by writeU8 before anything is written, so position is left
        // unchanged.
        writeU8(bytes.length);
        writeBytes(bytes);
    }
}
