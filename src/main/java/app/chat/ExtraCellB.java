package app.chat;

/**
 * Factory whose createInstance returns a fresh ExtraCellB.
 */
public final class ExtraCellB extends BaseFactory
{
	ExtraCellB()
	{
		return;
	}
	@Override
	final BaseValue createInstance()
	{
		return new ExtraCellB();
	}
}
