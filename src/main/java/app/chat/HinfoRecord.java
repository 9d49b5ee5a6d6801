package app.chat;

/**
 * HINFO record data: the host's CPU, then its operating system, each a byte string.
 */
public final class HinfoRecord extends BaseValue {
    private byte[] cpu;
    private byte[] os;

    HinfoRecord() {
    }

    @Override
    final BaseValue createEmpty() {
        // The new record has both fields null until readFrom fills it.
        return new HinfoRecord();
    }

    @Override
    final void readFrom(DataReader in) throws WireParseException {
        // Read order must match writeTo: CPU, then operating system.
        this.cpu = in.readCountedString();
        this.os = in.readCountedString();
    }

    @Override
    final void writeTo(BufferWriter out, WriteContext c, boolean canonical) {
        // Both strings are written length-prefixed, in the order readFrom reads them; the context
        // and canonical play no part.
        out.writeCountedString(this.cpu);
        out.writeCountedString(this.os);
    }

    @Override
    final String formatText() {
        StringBuffer sb = new StringBuffer();
        // The two values are separated by a single space.
        sb.append(byteArrayToString(this.cpu, true)).append(" ");
        sb.append(byteArrayToString(this.os, true));
        return sb.toString();
    }
}
