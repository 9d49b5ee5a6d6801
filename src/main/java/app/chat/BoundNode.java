package app.chat;

/**
 * Entry written as its version number followed by the data name.
 */
public final class BoundNode extends BaseEntry
{
	BoundNode()
	{
		return;
	}
	@Override
	final BaseValue createInstance()
	{
		return new BoundNode();
	}
	@Override
	final void writeTo(BufferWriter out, WriteContext context, boolean canonical)
	{
		// The version is written before the name, and readers depend on that order.
		out.writeNumber(this.version);
		SignerName name = this.data;

		if (canonical)
		{
			name.writeCanonical(out);
		}
		else
		{
			// Unlike PairNode, this passes the caller's context on to the non-canonical write.
			name.write(out, context);
		}
		return;
	}
	@Override
	public final SignerName getReferencedName()
	{
		return this.getData();
	}
}
