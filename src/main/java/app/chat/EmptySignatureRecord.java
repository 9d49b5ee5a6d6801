package app.chat;

/**
 * A signature record type that adds nothing to the common base.
 */
public final class EmptySignatureRecord extends SignatureRecord {
	
	/**
	 * Instances come through newInstance, used as a factory for this type.
	 */
	EmptySignatureRecord() { }

	@Override
	final BaseValue newInstance() {
		return new EmptySignatureRecord();
	}
}
