/*
 * Value subtype whose new instances are fresh Factory objects and whose result comes from
 * buildResult.
 */
package app.chat;

public final class Factory extends ValueSubType
{
	Factory()
	{
		
	}

	@Override final BaseValue newInstance()
	{
		return new Factory();
	}

	@Override public final DomainName getResult()
	{
		return this.buildResult();
	}
}
