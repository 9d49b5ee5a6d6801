package app.chat;

/**
 * Factory whose createInstance returns a fresh ExtraCellA.
 */
public final class ExtraCellA extends BaseFactory
{
	ExtraCellA()
	{
		return;
	}
	@Override
	final BaseValue createInstance()
	{
		return new ExtraCellA();
	}
}
