package app.chat;

/**
 * Holds no value; newInstance gives a fresh empty node.
 */
public final class EmptyValueNode extends BaseNode {

	EmptyValueNode() {
	}

	@Override
	final BaseValue newInstance() {
		return new EmptyValueNode();
	}

	@Override
	public final DomainName toNode() {
		return this.createSigner();
	}
	
	
}
