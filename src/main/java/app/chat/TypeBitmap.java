package app.chat;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The record types that a name has, in their wire form: for each window of 256 types that holds
 * any, the window number, the bitmap's length and the bitmap, whose first bit is the window's
 * first type.
 */
final class TypeBitmap {
    final TreeSet<Integer> types = new TreeSet<Integer>();

    TypeBitmap(DataReader in) throws WireParseException {
        while (in.position < in.limit) {
            int window = in.readU8();
            byte[] map = in.readCountedString();
            for (int bit = 0; bit < map.length * 8; bit++) {
                // % binds tighter than >>>, so the mask is 0x80 >>> (bit % 8). Bit 0 is the byte's
                // high bit.
                if ((map[bit / 8] & 0x80 >>> bit % 8) != 0) {
                    // For example, window 1, byte 0, mask 0x40 gives type 257.
                    types.add(window * 256 + bit);
                }
            }
        }
    }

    void writeTo(BufferWriter out) {
        for (int window = 0; window < 256; window++) {
            // Windows are written in rising order, and empty ones are skipped.
            SortedSet<Integer> inWindow = types.subSet(window * 256, window * 256 + 256);
            if (!inWindow.isEmpty()) {
                // The map ends at the byte holding the window's highest type. For example, types 1
                // and 28 give 4 bytes: 0x40 0 0 0x08.
                byte[] map = new byte[inWindow.last() % 256 / 8 + 1];
                for (int type : inWindow) {
                    map[type % 256 / 8] |= 0x80 >>> type % 8;
                }
                out.writeU8(window);
                out.writeCountedString(map);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int type : types) {
            text.append(text.length() == 0 ? "" : " ").append(TypeNames.nameOf(type));
        }
        return text.toString();
    }
}
