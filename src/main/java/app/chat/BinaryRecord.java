package app.chat;

/**
 * Record body of two ints, three byte arrays and a SignerName, read and written in that fixed
 * order.
 */
public final class BinaryRecord extends BaseValue
{
    @Override
    final BaseValue newEmpty( )
    {
        return new BinaryRecord( );
    }

	private SignerName extra;
    private int recordType;
    private int recordClass;
    private byte[] rawFirst;
    private byte[] rawSecond;
    private byte[] rawThird;

    BinaryRecord( )
    {
    }

    @Override
    final void readFrom( final DataReader input )
            throws WireParseException
    {
        recordType = input.readInt( );
        recordClass = input.readInt( );
        rawFirst = input.readBytes( );
        rawSecond = input.readBytes( );
        rawThird = input.readBytes( );
        // Read last, so it must follow the three byte arrays on the wire.
        extra = new SignerName( input );
    }

    @Override
    final String toText( )
    {
		StringBuffer	textBuffer = new StringBuffer( );
		textBuffer.append( recordType );
		textBuffer.append( " " );
		textBuffer.append( recordClass );
		textBuffer.append( " " );
		textBuffer.append( formatBytes( rawFirst, true ) );
		textBuffer.append( " " );
		textBuffer.append( formatBytes( rawSecond, true ) );
		textBuffer.append( " " );
		textBuffer.append( formatBytes( rawThird, true ) );
		textBuffer.append( " " );
		textBuffer.append( extra );
		return textBuffer.toString( );
    }

    @Override
    final void writeTo(BufferWriter output, WriteContext canon, boolean compressed)
    {
        output.writeInt( recordType );
        output.writeInt( recordClass );
        output.writeBytes( rawFirst );
        output.writeBytes( rawSecond );
        output.writeBytes( rawThird );

		// Passing compressed picks the one-argument write; otherwise null is passed as the second
		// argument.
		if ( compressed )
			extra.write( output );
		else
			extra.write( output, null );
    }

    public final SignerName getExtra()
    {
		return extra;
    }
}
