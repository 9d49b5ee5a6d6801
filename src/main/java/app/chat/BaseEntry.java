package app.chat;

/**
 * Wire layout is a 16-bit number (a preference) followed by a DomainName. readFields and writeTo
 * must keep this order.
 */
abstract class BaseEntry extends BaseValue
{
    protected int preference;
    protected DomainName target;

    protected BaseEntry() {}

    @Override
    final void readFields(DataReader in) throws WireParseException {
        preference = in.readInt();
        target = new DomainName(in);
    }

    @Override
    final String describe() {
        // Yields the preference, a space, then the target, for example "3 " followed by the name's
        // text.
        StringBuffer buf = new StringBuffer();
        buf.append(preference);
        buf.append(" ").append(target);
        return buf.toString();
    }
    protected final DomainName getTarget() {
        return target;
    }
    @Override
    void writeTo(BufferWriter o, WriteContext context, boolean canonical) {
        o.writeInt(preference);
        DomainName d = target;
        if (canonical)
            d.writeTo(o);
        else
            d.writeTo(o, null);
    }
}
