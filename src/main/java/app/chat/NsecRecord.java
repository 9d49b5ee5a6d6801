/*
 * Wire parsing, wire writing and the text form all take the two fields in the same order.
 */
package app.chat;

/**
 * NSEC record data: the next name in the zone, then the types this name has.
 */
public final class NsecRecord extends BaseValue
{
    private DomainName next;
    private TypeBitmap typeBitmap;

    NsecRecord()
    {
    }

    @Override
    final BaseValue createEmpty()
    {
        return new NsecRecord();
    }

    @Override
    final void parseFrom(DataReader reader) throws WireParseException
    {
        next = new DomainName(reader);
        typeBitmap = new TypeBitmap(reader);
    }

    @Override
    final void writeTo(BufferWriter writer, WriteContext ctx, boolean canonical)
    {
        next.writeTo(writer, null);
        typeBitmap.writeTo(writer);
    }

    @Override
    final String rdataToString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(next);

        // An empty bitmap leaves just the next name, with no trailing space.
        if (!typeBitmap.types.isEmpty())
        {
            sb.append(' ');
            sb.append(typeBitmap.toString());
        }

        return sb.toString();
    }
}
