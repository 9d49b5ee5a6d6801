package app.chat;

/**
 * Wire layout is an int version followed by a SignerName. readFields and writeTo must keep this
 * order.
 */
abstract class BaseEntry extends BaseValue
{
    protected int version;
    protected SignerName data;

    protected BaseEntry() {}

    @Override
    final void readFields(DataReader in) throws WireParseException {
        version = in.readInt();
        data = new SignerName(in);
    }

    @Override
    final String describe() {
        // Yields the version, a space, then the data, for example "3 " followed by the name's
        // text.
        StringBuffer buf = new StringBuffer();
        buf.append(version);
        buf.append(" ").append(data);
        return buf.toString();
    }
    protected final SignerName getData() {
        return data;
    }
    @Override
    void writeTo(BufferWriter o, WriteContext context, boolean assumeLen) {
        o.writeInt(version);
        SignerName d = data;
        if (assumeLen)
            d.writeTo(o);
        else
            d.writeTo(o, null);
    }
}
