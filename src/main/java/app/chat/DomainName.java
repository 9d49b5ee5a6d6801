package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A domain name in its wire form: labels, each after its length byte, up to the empty label. Its
 * text is the labels each followed by a dot; its canonical form has the letters in lower case.
 * Serializable, as a record keeps it beside an address (IpsecKeyRecord's gateway).
 */
final class DomainName implements Serializable {
    private final byte[] wire;

    /**
     * Each length byte is kept with its label, up to and including the zero byte, so wire is
     * exactly the bytes read. Example: 1 'a' 2 'b' 'c' 0.
     */
    DomainName(DataReader in) throws WireParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        do {
            length = in.readU8();
            out.write(length);
            out.write(in.readBytes(length), 0, length);
        } while (length != 0);
        wire = out.toByteArray();
    }

    void write(BufferWriter out) {
        out.writeBytes(wire);
    }

    /** Names are written whole, so the context is not used. */
    void write(BufferWriter out, WriteContext context) {
        write(out);
    }

    void writeTo(BufferWriter out) {
        write(out);
    }

    void writeTo(BufferWriter out, WriteContext context) {
        write(out);
    }

    void toWire(BufferWriter out, WriteContext context) {
        write(out);
    }

    void writeCanonical(BufferWriter out) {
        // A label is at most 63 bytes long, so no length byte is taken for a letter.
        byte[] lower = wire.clone();
        for (int i = 0; i < lower.length; i++) {
            if (lower[i] >= 'A' && lower[i] <= 'Z') {
                lower[i] += 'a' - 'A';
            }
        }
        out.writeBytes(lower);
    }

    void writeCanonicalTo(BufferWriter out) {
        writeCanonical(out);
    }

    void toWireCanonical(BufferWriter out) {
        writeCanonical(out);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Each step skips a length byte and its label, and stops at the zero byte; 1 'a' 2 'b' 'c'
        // 0 gives "a.bc.".
        for (int i = 0; wire[i] != 0; i += (wire[i] & 0xFF) + 1) {
            // ISO-8859-1 maps each byte to one char, so every byte value survives.
            text.append(new String(wire, i + 1, wire[i] & 0xFF, StandardCharsets.ISO_8859_1)).append('.');
        }
        // Only the root name, wire {0}, has no labels; it reads ".".
        return text.length() == 0 ? "." : text.toString();
    }
}
