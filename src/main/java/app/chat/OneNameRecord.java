package app.chat;

/**
 * A record whose value is one name; createInstance returns a fresh, empty one.
 */
public final class OneNameRecord extends OneNameRecordBase
{
	OneNameRecord()
	{
	}
	@Override
	final BaseValue createInstance()
	{
		// Returns a new empty record on every call, never this one.
		return new OneNameRecord();
	}
}
