package app.chat;

public final class PairRecord extends BaseValue
{
    private SignerName signer;
    private TypeBitmap typeBitmap;

    PairRecord()
    {
    }

    @Override
    final BaseValue createEmpty()
    {
        return new PairRecord();
    }

    @Override
    final void parseFrom(DataReader reader) throws WireParseException
    {
        signer = new SignerName(reader);
        typeBitmap = new TypeBitmap(reader);
    }

    @Override
    final void writeTo(BufferWriter writer, WriteContext ctx, boolean canonical)
    {
        signer.writeTo(writer, null);
        typeBitmap.writeTo(writer);
    }

    @Override
    final String rdataToString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(signer);

        if (!typeBitmap.types.isEmpty())
        {
            sb.append(' ');
            sb.append(typeBitmap.toString());
        }

        return sb.toString();
    }
}
