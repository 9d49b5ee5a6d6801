package app.chat;

/**
 * MX record data: the preference, then the mail exchanger's name; unlike other records, it passes
 * the write's context on to the name.
 */
public final class MxRecord extends BaseEntry
{
	MxRecord()
	{
	}
	@Override
	final BaseValue createInstance()
	{
		return new MxRecord();
	}
	@Override
	final void writeTo(BufferWriter out, WriteContext context, boolean canonical)
	{
		// The preference is written before the name, and readers depend on that order.
		out.writeNumber(this.preference);
		DomainName name = this.target;

		if (canonical)
		{
			// The canonical write takes no context. Only the non-canonical write receives it.
			name.writeCanonical(out);
		}
		else
		{
			// Unlike PairNode, this passes the caller's context on to the non-canonical write.
			name.write(out, context);
		}
	}
	@Override
	public final DomainName getReferencedName()
	{
		return this.getTarget();
	}
}
