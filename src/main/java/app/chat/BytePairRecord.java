package app.chat;

public final class BytePairRecord extends BaseValue {
    private byte[] firstValue;
    private byte[] secondValue;

    BytePairRecord() {
    }

    @Override
    final BaseValue createEmpty() {
        return new BytePairRecord();
    }

    @Override
    final void readFrom(DataReader in) throws WireParseException {
        // Read order must match writeTo: first value, then second value.
        this.firstValue = in.readCountedString();
        this.secondValue = in.readCountedString();
    }

    @Override
    final void writeTo(BufferWriter out, WriteContext c, boolean canonical) {
        out.writeCountedString(this.firstValue);
        out.writeCountedString(this.secondValue);
    }

    @Override
    final String formatText() {
        StringBuffer sb = new StringBuffer();
        // The two values are separated by a single space.
        sb.append(byteArrayToString(this.firstValue, true)).append(" ");
        sb.append(byteArrayToString(this.secondValue, true));
        return sb.toString();
    }
}
