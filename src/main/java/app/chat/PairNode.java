/*
 * Holds two DomainName values that are parsed one after the other from a DataReader, formatted as
 * text separated by a single space, and written in the same order. Writing uses either the
 * canonical form or the normal form with a null second argument. createInstance supplies empty
 * instances, which readFrom then fills.
 */
package app.chat;

/**
 * Value holding two DomainName fields read and written as a pair, start point first.
 */
public final class PairNode extends BaseValue
{
	private DomainName startPoint = null;

	private DomainName endPoint = null;

	PairNode()
	{
	}
	@Override
	final BaseValue createInstance()
	{
		return new PairNode();
	}
	@Override
	final void readFrom(DataReader reader) throws WireParseException
	{
		this.startPoint = new DomainName(reader);
		this.endPoint = new DomainName(reader);
	}
	@Override
	final String toValueString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.startPoint);
		return buffer.append(" ").append(this.endPoint).toString();
	}
	@Override
	final void writeTo(BufferWriter out, WriteContext context, boolean canonical)
	{
		DomainName name = this.startPoint;

		if (canonical)
		{
			name.writeCanonical(out);
		}
		else
		{
			name.write(out, null);
		}
		name = this.endPoint;

		if (canonical)
		{
			name.writeCanonical(out);
		}
		else
		{
			name.write(out, null);
		}
	}
}
