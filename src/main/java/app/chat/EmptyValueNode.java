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
	public final SignerName toNode() {
		return this.createSigner();
	}
	
	
}
