package app.chat;

/**
 * NAPTR record data: order and preference, the flags, service and regexp byte strings, and the
 * replacement name, read and written in that fixed order.
 */
public final class NaptrRecord extends BaseValue
{
    @Override
    final BaseValue newEmpty( )
    {
        return new NaptrRecord( );
    }

	private DomainName replacement;
    private int order;
    private int preference;
    private byte[] flags;
    private byte[] service;
    private byte[] regexp;

    NaptrRecord( )
    {
    }

    @Override
    final void readFrom( final DataReader input )
            throws WireParseException
    {
        // Fields are read in wire order: two ints, three byte strings, then the name. writeTo must
        // keep this same order.
        order = input.readInt( );
        preference = input.readInt( );
        flags = input.readBytes( );
        service = input.readBytes( );
        regexp = input.readBytes( );
        // Read last, so it must follow the three byte arrays on the wire.
        replacement = new DomainName( input );
    }

    @Override
    final String toText( )
    {
		StringBuffer	textBuffer = new StringBuffer( );
		textBuffer.append( order );
		textBuffer.append( " " );
		textBuffer.append( preference );
		textBuffer.append( " " );
		// Each byte string is formatted with the flag true. The replacement name is appended
		// through its toString.
		textBuffer.append( formatBytes( flags, true ) );
		textBuffer.append( " " );
		textBuffer.append( formatBytes( service, true ) );
		textBuffer.append( " " );
		textBuffer.append( formatBytes( regexp, true ) );
		textBuffer.append( " " );
		// If readFrom never ran, the replacement is null and StringBuffer appends "null".
		textBuffer.append( replacement );
		return textBuffer.toString( );
    }

    @Override
    final void writeTo(BufferWriter output, WriteContext context, boolean canonical)
    {
        // This is the same order as readFrom, so a record that is written and read back keeps
        // every field.
        output.writeInt( order );
        output.writeInt( preference );
        output.writeBytes( flags );
        output.writeBytes( service );
        output.writeBytes( regexp );

		// Passing canonical picks the one-argument write; otherwise null is passed as the second
		// argument.
		if ( canonical )
			replacement.write( output );
		else
			replacement.write( output, null );
    }

    /**
     * Returns the replacement name, the field read last from the wire.
     */
    public final DomainName getExtra()
    {
		return replacement;
    }
}
